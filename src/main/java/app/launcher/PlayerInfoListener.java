/*
 * Links one player's info events to its VideoTextureView. Events from any player other than
 * host.player are ignored. Rendering start sets the renderingStarted flag that VideoErrorListener
 * checks, and runs onReady.
 */
package app.launcher;

import android.media.MediaPlayer;

/** Listens for MEDIA_INFO_VIDEO_RENDERING_START to mark the video as actually producing frames. */
public final class PlayerInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoTextureView host;

    public PlayerInfoListener(VideoTextureView host) {
        this.host = host;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != host.player) return false;
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            host.renderingStarted = true;
            host.onReady.run();
        }
        return false;
    }
}
