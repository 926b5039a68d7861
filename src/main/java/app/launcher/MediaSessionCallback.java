/*
 * Listens to one app's media session and forwards its changes to a shared MediaPanel, keyed by the
 * package name given at construction. Playback transitions switch the panel's source to whichever
 * package starts playing. Two hard-coded packages get extra queue or window handling, and a
 * destroyed session makes the panel re-scan sessions.
 */
package app.launcher;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.List;

/** Per-entry MediaController.Callback kept alive on every active session. */
public final class MediaSessionCallback extends MediaController.Callback {

    /**
     * Last seen playing state for this session, so the code below reacts only to the edge from not
     * playing to playing.
     */
    public boolean wasPlaying;
    public final MediaPanel controller;
    public final String packageName;

    /** Keeps a per-entry callback alive on every active session. */
    public MediaSessionCallback(MediaPanel controller, String packageName) {
        this.controller = controller;
        this.packageName = packageName;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata mediaMetadata) {
        if ("com.badmanners.murglar2".equals(packageName)) {
            MediaPanel.closeStaleWindow(this.controller);
        }
        // The queue is rebuilt only when this callback's package is also the panel's current
        // source.
        if ("ru.yandex.mobile.fmradio".equals(packageName) && "ru.yandex.mobile.fmradio".equals(this.controller.sourcePackage)) {
            this.controller.rebuildQueue();
        }
        this.controller.updateNowPlaying();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState playbackState) {
        boolean playing = MediaSessionTracker.isPlaying(playbackState);
        // Acts only on the edge into playing and only if this package isn't already the source; a
        // repeated playing state leaves the source alone.
        if (playing && !this.wasPlaying && !packageName.equals(this.controller.sourcePackage)) {
            this.controller.setSource(packageName);
        }
        if (playing && !this.wasPlaying && "com.badmanners.murglar2".equals(packageName)) {
            MediaPanel.closeStaleWindow(this.controller);
        }
        this.wasPlaying = playing;
        this.controller.updateNowPlaying();
    }

    @Override
    public final void onQueueChanged(List list) {
        if ("ru.yandex.mobile.fmradio".equals(this.packageName) && "ru.yandex.mobile.fmradio".equals(this.controller.sourcePackage)) {
            this.controller.rebuildQueue();
        }
    }

    @Override
    public final void onQueueTitleChanged(CharSequence charSequence) {
        if ("com.badmanners.murglar2".equals(this.packageName)) {
            MediaPanel.closeStaleWindow(this.controller);
            if ("com.badmanners.murglar2".equals(this.controller.sourcePackage)) {
                this.controller.rebuildQueue();
            }
        }
    }

    @Override
    public final void onSessionDestroyed() {
        this.controller.refreshSessions();
    }
}
