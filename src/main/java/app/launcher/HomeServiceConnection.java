/*
 * Handles binding events for two services chosen by mode. Mode 0 is the DIM key service, which
 * gets a one-time boot-complete report. Any other mode is the power service, whose binder is
 * stored on the activity and given a brightness callback. Both modes unbind when the binding dies
 * and may bind again.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.renverix.atlaslauncher.HomeActivity;

public final class HomeServiceConnection implements ServiceConnection {
    public final int mode;
    public final HomeActivity activity;

    public HomeServiceConnection(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        switch (mode) {
            case 0:
                activity.unbindService(this);
                activity.dimServiceBound = false;
                // Binds again only while no report has succeeded yet, or when the last report was
                // under three seconds ago; otherwise the binding stays dropped.
                if (activity.lastBindTime == 0L
                        || SystemClock.elapsedRealtime() - activity.lastBindTime < 3000L) {
                    activity.lastBindTime = 0L;
                    activity.bindDimService();
                }
                return;
            default:
                activity.unbindService(this);
                activity.powerServiceBound = false;
                activity.powerService = null;
                // The power binding is always rebuilt, with the stale binder cleared first.
                activity.bindPowerService();
                return;
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        switch (mode) {
            case 0:
                // Report boot complete once, only within the first two minutes after boot
                if (activity.lastBindTime == 0L && SystemClock.elapsedRealtime() <= 120000L
                        && !activity.bootReportDisabled) {
                    Parcel in = Parcel.obtain();
                    Parcel out = Parcel.obtain();
                    try {
                        in.writeInterfaceToken("com.autolink.diminteraction.IDIMKey");
                        service.transact(3, in, out, 0);
                        // readException rethrows an error reported by the service, so the time is
                        // recorded only after a successful call; a nonzero lastBindTime then
                        // blocks further reports.
                        out.readException();
                        activity.lastBindTime = SystemClock.elapsedRealtime();
                    } catch (RemoteException | RuntimeException ex) {
                        Log.w("GeeLauncher", "Cannot report boot complete to the DIM key service", ex);
                    } finally {
                        in.recycle();
                        out.recycle();
                    }
                }
                return;
            default:
                activity.powerService = service;
                try {
                    // Passes the callback binder with call 1, then applies the value returned by
                    // call 4 as the cluster brightness.
                    activity.callPowerService(1, activity.powerCallback);
                    HomeActivity.setClusterBrightness(activity, activity.callPowerService(4, null));
                } catch (RemoteException | RuntimeException ex) {
                    Log.w("GeeLauncher", "Cannot follow the screen brightness", ex);
                }
                return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the power connection drops its binder here; the DIM connection changes nothing.
        switch (mode) {
            case 0:
                break;
            default:
                activity.powerService = null;
                break;
        }
    }
}
