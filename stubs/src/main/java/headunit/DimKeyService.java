/*
 * Stand-in for the head unit's DIM key service (binder interface com.autolink.diminteraction.IDIMKey),
 * a host program this machine does not have. It takes the launcher's boot-complete report
 * (transaction 3) and counts the reports it got.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DimKeyService extends Binder {
    public static final String DESCRIPTOR = "com.autolink.diminteraction.IDIMKey";
    public int bootReports;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 3) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        bootReports++;
        reply.writeNoException();
        return true;
    }
}
