/*
 * Handles clicks on the media panel's buttons, picked by mode: radio seek, skip back and forward,
 * play/pause, like, and opening the source's app. FM and Bluetooth actions go through the service
 * client and ActionTask, while other sources use the current MediaController or launch the source
 * package.
 */
package app.launcher;

import android.app.PendingIntent;
import android.media.session.MediaController;
import android.os.IBinder;
import android.view.View;

import com.renverix.atlaslauncher.LinksActivity;

/** Click handlers of the media panel's buttons, chosen by mode. */
public final class MediaPanelClickListener implements View.OnClickListener {
    public final int mode;
    public final MediaPanel host;

    public MediaPanelClickListener(MediaPanel host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: { IBinder radio = host.serviceClient.getMediaCenterBinder(6);
                if (radio != null) OneOsMediaClient.transactInts(radio, "com.geely.lib.oneosapi.mediacenter.IRadioManager", 6);
                // After the radio call, code 17 refreshes the panel 4000 ms later.
                host.postDelayed(new ActionTask(host, 17), 4000); } break;
            case 1: host.skip(-1); break;
            case 2: host.skip(1); break;
            // For "fm" and "bt", play/pause runs as ActionTask 19 or 20 once the service client is
            // bound.
            case 3: if ("fm".equals(host.sourcePackage)) {
                    host.serviceClient.runWhenBound(new ActionTask(host, 19));
                } else if ("bt".equals(host.sourcePackage)) {
                    host.serviceClient.runWhenBound(new ActionTask(host, 20));
                } else {
                    MediaController c = host.currentController();
                    // With no controller, the radio package is connected and any other package is
                    // launched instead.
                    if (c == null) {
                        if ("ru.yandex.mobile.fmradio".equals(host.sourcePackage)) host.connectSource();
                        else host.launchApp(host.sourcePackage);
                    } else if (MediaSessionTracker.isPlaying(c.getPlaybackState())) {
                        c.getTransportControls().pause();
                    } else { MediaSessionTracker.pauseOtherMedia(c.getPackageName()); c.getTransportControls().play(); }
                }
                break;
            // An action is sent only when likeAction returns a name. A null result does
            // nothing.
            case 4: {MediaController c = host.currentController(); String a = MediaPanel.likeAction(c); if (a != null)
                    c.getTransportControls().sendCustomAction(a, null);} break;
            case 5: if ("fm".equals(host.sourcePackage)) host.restoreFrequency();
                else if ("bt".equals(host.sourcePackage)) LinksActivity.startWithTab(host.homeActivity, 1);
                else if ("carplay".equals(host.sourcePackage)) host.launchApp(MediaPanel.CARPLAY_PACKAGES[0]);
                else { MediaController c = host.currentController();
                    if (c == null) host.launchApp(host.sourcePackage);
                    else { PendingIntent pi = c.getSessionActivity();
                        // Launching the controller's package is the fallback when the session
                        // activity is missing or its PendingIntent has been cancelled.
                        if (pi != null) { try { pi.send(); } catch (PendingIntent.CanceledException e) { host.launchApp(c.getPackageName()); } }
                        else host.launchApp(c.getPackageName()); } } break;
            // Any mode other than 0 to 5, including 6 used by the queue close button, removes the
            // overlay.
            default: host.removeOverlay();
        }
    }
}
