/*
 * Follows one media session's playback and, when it starts playing, asks MediaSessionTracker to
 * pause other media, passing this session's package.
 */
package app.launcher;

import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

public final class PlaybackWatcher extends MediaController.Callback {
    public final MediaController controller;
    public boolean playing;

    public PlaybackWatcher(MediaController controller) {
        this.controller = controller;
        this.playing = MediaSessionTracker.isPlaying(controller.getPlaybackState());
        // Callbacks are delivered on the main thread; the initial state is read first so that a
        // session already playing does not count as just starting.
        controller.registerCallback(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        boolean playing = MediaSessionTracker.isPlaying(state);
        if (playing && !this.playing) {
            MediaSessionTracker.pauseOtherMedia(this.controller.getPackageName());
        }
        this.playing = playing;
    }
}
