/*
 * Serves two binder transactions inside the process that hosts it: code 1 replies with the uid it
 * runs under, and code 2 runs a shell command and replies with its text output. For code 2 the
 * caller writes the command, a timeout in milliseconds and a character limit, and run drains the
 * output on a second thread while it waits, then builds a single reply string.
 */
package app.launcher;

import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The shell console's Shizuku user service. Shizuku creates it by name in its own process, with the
 * rights of its server, and ShellCommandProxy calls it: 1 reads the uid, 2 runs a command.
 */
public final class ShellCommandService extends BinderStub {
    /**
     * Both transactions check this token with enforceInterface, so the caller must write the same
     * token first or the call fails.
     */
    public static final String DESCRIPTOR = "com.renverix.atlaslauncher.IShellCommandExecutor";

    @Override
    public final android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(Process.myUid());
                return true;
            case 2: {
                data.enforceInterface(DESCRIPTOR);
                String command = data.readString();
                // These reads must follow the caller's write order: string, then long, then int.
                long timeoutMs = data.readLong();
                int maxChars = data.readInt();
                reply.writeNoException();
                // run turns its own IO and interrupt failures into text, so this reply always
                // carries a string after writeNoException.
                reply.writeString(run(command, timeoutMs, maxChars));
                return true;
            }
            case 16777115:
                // Shizuku's destroy call for a service that is no longer needed.
                System.exit(0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /** Runs the command with sh -c and returns its output, cut to maxChars, and its exit code. */
    private static String run(String command, long timeoutMs, int maxChars) {
        try {
            java.lang.Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The pipe is drained while waitFor runs, so a process with a lot of output is not
            // blocked on a full pipe; both threads lock output.
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (output) {
                            output.write(buffer, 0, n);
                        }
                    }
                } catch (java.io.IOException ignored) {
                    // The process was killed; what was read so far is kept.
                }
            });
            reader.start();
            boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            // A killed process is waited on before continuing, and exitValue is only read when
            // finished is true.
            if (!finished) process.destroyForcibly().waitFor();
            reader.join(1000L);
            String text;
            synchronized (output) {
                text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            // Keeps the tail of the output: with maxChars 100 and 250 characters of output, the
            // first 150 are dropped.
            if (text.length() > maxChars) text = text.substring(text.length() - maxChars);
            // The timeout is divided as whole numbers, so 2500 ms is reported as 2 seconds.
            return text + (finished ? "[код завершения " + process.exitValue() + "]"
                    : "[остановлена через " + timeoutMs / 1000 + " с]");
        } catch (java.io.IOException | InterruptedException e) {
            return "Не удалось запустить: " + e.getMessage();
        }
    }
}
