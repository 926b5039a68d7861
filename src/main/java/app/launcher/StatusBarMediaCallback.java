/*
 * Forwards metadata and playback-state changes to GeeStatusBar.updateMediaInfo, and a destroyed
 * session to updateMediaSession, so the status bar reacts to each media controller event.
 */
package app.launcher;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.renverix.atlaslauncher.GeeStatusBar;

public final class StatusBarMediaCallback extends MediaController.Callback {
	public final GeeStatusBar statusBar;

	public StatusBarMediaCallback(GeeStatusBar bar) {
		statusBar = bar;
	}

	@Override
	public void onMetadataChanged(MediaMetadata metadata) {
		GeeStatusBar bar = statusBar;
		bar.updateMediaInfo();
	}

	@Override
	public void onPlaybackStateChanged(PlaybackState state) {
		GeeStatusBar bar = statusBar;
		bar.updateMediaInfo();
	}

	@Override
	public void onSessionDestroyed() {
		GeeStatusBar bar = statusBar;
		bar.updateMediaSession();
	}
}
