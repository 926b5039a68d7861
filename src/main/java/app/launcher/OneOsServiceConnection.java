/*
 * ServiceConnection for the media client. On connect it stores the binder in the client's prefs
 * field, registers death handling and starts a thread running DispatchRunnable2 kind 10. On
 * disconnect it resets the client's connection state.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class OneOsServiceConnection implements ServiceConnection {
    public final OneOsMediaClient service;

    public OneOsServiceConnection(OneOsMediaClient oneOsMediaClient) {
        this.service = oneOsMediaClient;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.service.prefs = iBinder;
        OneOsMediaClient.linkToDeath(this.service, iBinder);
        new Thread(new DispatchRunnable2(10, this), "oneos-connect").start();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Locks on the client so that the three fields are cleared together for any code that also
        // synchronizes on it.
        synchronized (this.service) {
            this.service.prefs = null;
            this.service.remote = null;
            this.service.binding = false;
        }
        Log.w("OneOsMedia", "OneOS service gone");
    }
}
