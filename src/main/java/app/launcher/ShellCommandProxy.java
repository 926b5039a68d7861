/*
 * Client for the shell-command binder interface. runCommand writes the command into transaction 2
 * on the remote binder and returns the string from the reply. remote must be set before any call;
 * asBinder returns it unchanged.
 */
package app.launcher;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Клиент AIDL-интерфейса {@code IShellCommandExecutor} поверх сырого {@link IBinder}. */
public final class ShellCommandProxy implements IShellCommandExecutor {
    private static final int TRANSACTION_EXECUTE_COMMAND = 2;

    public IBinder remote;

    public String runCommand(String command) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.renverix.atlaslauncher.IShellCommandExecutor");
            data.writeString(command);
            // After the command come a long of 15000 and an int of 32768. Their order and types
            // must match what the service reads.
            data.writeLong(15000L);
            data.writeInt(1 << 15);
            this.remote.transact(TRANSACTION_EXECUTE_COMMAND, data, reply, 0);
            // Any exception reported by the service is rethrown here before the result string is
            // read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels are recycled on every path, including when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
