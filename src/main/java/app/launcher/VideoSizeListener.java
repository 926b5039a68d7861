/*
 * Passes new video dimensions to the host view, but only for the player the host currently holds,
 * so a replaced player cannot resize it.
 */
package app.launcher;

import android.media.MediaPlayer;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoTextureView host;

    public VideoSizeListener(VideoTextureView videoTextureView) {
        this.host = videoTextureView;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (mediaPlayer == host.player) {
            host.setVideoSize(width, height);
        }
    }
}
