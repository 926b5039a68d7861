package app.launcher;

import android.media.MediaPlayer;
import android.util.Log;

/** Listens for video errors; retries playback after a short delay if frames had already been rendered. */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoTextureView host;

    public VideoErrorListener(VideoTextureView host) {
        this.host = host;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a player other than host.player are swallowed with no action.
        if (mp != host.player) return true;
        Log.w("GeeLauncher", "Video wallpaper playback failed: " + what + "/" + extra);
        // Retry happens only after frames were shown. Clearing the flag first means a failure
        // before the next render stops playback instead of looping.
        if (host.renderingStarted) {
            host.renderingStarted = false;
            host.release();
            // Kind 14 calls startPlayback after 3 s.
            host.mainHandler.postDelayed(new DispatchRunnable2(14, host), 3000L);
        } else {
            host.stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
