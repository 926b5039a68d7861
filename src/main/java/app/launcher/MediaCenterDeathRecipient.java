/*
 * Reconnects the media client when its remote binder dies: it logs a warning, then unbinds and
 * binds again, so the old binding is released before the new one is made.
 */
package app.launcher;

import android.os.IBinder;
import android.util.Log;

public final class MediaCenterDeathRecipient implements IBinder.DeathRecipient {
    public final OneOsMediaClient service;

    public MediaCenterDeathRecipient(OneOsMediaClient oneOsMediaClient) {
        this.service = oneOsMediaClient;
    }

    @Override
    public final void binderDied() {
        Log.w("OneOsMedia", "media center binder died");
        service.unbind();
        service.bind();
    }
}
