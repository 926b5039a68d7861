package app.launcher;

/** Raw frame bytes together with their width and height */
public final class RawFrame {
    /**
     * Nothing here ties the length of pixels to width and height.
     */
    public byte[] pixels;
    public int width;
    public int height;
}
