package app.launcher;

import android.os.Binder;
import android.os.Parcel;
import android.util.Log;

/** Binder that only logs incoming transactions and reports each of them as handled. */
public final class RadioCallbackBinder extends Binder {
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Every code is logged and reported as handled. data is never read and reply stays empty.
        Log.i("OneOsMedia", "radio callback #" + code);
        return true;
    }
}
