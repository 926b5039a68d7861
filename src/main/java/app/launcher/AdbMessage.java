package app.launcher;

/** An ADB message: its command word, its first argument and its payload. */
public final class AdbMessage {
    /**
     * Nothing here ties the length of payload to the header that carried it.
     */
    public byte[] payload;
    public int command;
    public int arg0;
}
