/*
 * Reacts to a MediaBrowser connection for a MediaPanel in one of two modes. browsers is a one-slot
 * holder for the browser this callback was created for; each branch compares it with the panel's
 * current browser field, so callbacks from a browser that has since been replaced are ignored.
 * Mode 0 sets up the panel's fallback controller and subscribes to library children. Mode 1 starts
 * playback at once, or on connection failure falls back to launching the radio app.
 */
package app.launcher;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import com.renverix.atlaslauncher.HomeActivity;

public final class MediaConnectionCallback extends MediaBrowser.ConnectionCallback {
    public final int mode;
    public final MediaBrowser[] browsers;
    public final MediaPanel owner;

    public MediaConnectionCallback(MediaPanel owner, MediaBrowser[] browsers, int mode) {
        this.mode = mode;
        this.browsers = browsers;
        this.owner = owner;
    }

    @Override
    public final void onConnected() {
        switch (this.mode) {
            case 0:
                MediaPanel p = owner;
                MediaBrowser mb = p.murglarBrowser;
                MediaBrowser[] arr = this.browsers;
                if (mb == arr[0]) {
                    MediaSession.Token token = p.murglarBrowser.getSessionToken();
                    HomeActivity home = p.homeActivity;
                    p.fallbackController = new MediaController(home, token);
                    // The two subscriptions are told apart by the index 0 or 1 passed to
                    // ChildrenCallback.
                    p.murglarBrowser.subscribe("library/playlists", new ChildrenCallback(this, 0));
                    p.murglarBrowser.subscribe("library/tracks", new ChildrenCallback(this, 1));
                    p.refreshSessions();
                }
                break;
            default:
                if (owner.radioBrowser == browsers[0]) {
                    MediaSession.Token sessToken = browsers[0].getSessionToken();
                    HomeActivity home = this.owner.homeActivity;
                    MediaController controller = new MediaController(home, sessToken);
                    // This controller is created only to send play and is not kept on the panel.
                    controller.getTransportControls().play();
                    this.owner.refreshSessions();
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed() {
        switch (this.mode) {
            case 1:
                MediaBrowser rb = owner.radioBrowser;
                if (rb == browsers[0]) {
                    // Clearing radioBrowser makes any further callback from this browser fail the
                    // identity check; lastLaunchTime is set to -8000 before launchApp runs.
                    owner.radioBrowser = null;
                    owner.lastLaunchTime = -8000L;
                    owner.launchApp("ru.yandex.mobile.fmradio");
                }
                break;
            default:
                super.onConnectionFailed();
                break;
        }
    }
}
