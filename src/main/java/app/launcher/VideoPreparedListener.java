/*
 * Starts playback once a player is prepared: muted, looping, and with the view told the video size
 * first. Callbacks from a player the host no longer holds are ignored.
 */
package app.launcher;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoTextureView host;

    public VideoPreparedListener(VideoTextureView videoTextureView) {
        this.host = videoTextureView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != host.player) {
            return;
        }
        mediaPlayer.setVolume(0.0f, 0.0f);
        mediaPlayer.setLooping(true);
        host.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        mediaPlayer.start();
    }
}
