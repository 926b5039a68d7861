package app.launcher;

import android.media.session.MediaSessionManager;

import com.renverix.atlaslauncher.GeeStatusBar;

import java.util.List;

/**
 * Routes session changes by type: 0 to GeeStatusBar, 1 to MediaSessionTracker with the new list,
 * any other type to MediaPanel. The target must match the type or the cast throws.
 */
public final class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final int type;
    public final Object target;

    public SessionsChangedListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onActiveSessionsChanged(List list) {
        switch (this.type) {
            case 0:
                GeeStatusBar geeStatusBar = (GeeStatusBar) this.target;
                geeStatusBar.updateMediaSession();
                return;
            case 1:
                ((MediaSessionTracker) this.target).updateControllers(list);
                return;
            default:
                ((MediaPanel) this.target).refreshSessions();
                return;
        }
    }
}
