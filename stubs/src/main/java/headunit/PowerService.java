/*
 * Stand-in for the head unit's power service, which reports the screen brightness to registered
 * com.autolink.adapterbinder.IPowerCallback binders; a host program this machine does not have.
 * Transaction 1 registers a callback, 4 answers the current brightness, and setScreenBrightness
 * stands for the driver changing it: every callback hears the new value (callback code 1).
 */
package headunit;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class PowerService extends Binder {
    public static final String DESCRIPTOR = "com.autolink.adapterbinder.IPowerService";
    public static final String CALLBACK = "com.autolink.adapterbinder.IPowerCallback";
    private final List<IBinder> callbacks = new ArrayList<>();
    private int brightness;

    public PowerService(int brightness) {
        this.brightness = brightness;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 4) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) callbacks.add(data.readStrongBinder());
        reply.writeNoException();
        reply.writeInt(code == 4 ? brightness : 0);
        return true;
    }

    public void setScreenBrightness(int value) throws RemoteException {
        List<IBinder> listeners;
        synchronized (this) {
            brightness = value;
            listeners = new ArrayList<>(callbacks);
        }
        for (IBinder callback : listeners) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CALLBACK);
                data.writeInt(value);
                callback.transact(1, data, reply, 0);
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
