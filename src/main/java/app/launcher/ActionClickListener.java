package app.launcher;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.View;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.LinksActivity;

/**
 * The type picks the action. Types 0 and 1 both open climate, 2 toggles playback, 3 launches a
 * package, 4 and 5 open link tabs, and any other value opens HomeActivity.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int type;
    public final GeeStatusBar statusBar;

    public ActionClickListener(GeeStatusBar geeStatusBar, int type) {
        this.type = type;
        this.statusBar = geeStatusBar;
    }

    @Override
    public final void onClick(View view) {

        switch (this.type) {
            case 0:
                ClimatePanel.openStockClimate(statusBar);
                return;
            case 1:
                ClimatePanel.openStockClimate(statusBar);
                return;
            case 2:
                MediaController mediaController = statusBar.mediaController;
                if (mediaController != null) {
                    PlaybackState playbackState = mediaController.getPlaybackState();
                    // State 3 is STATE_PLAYING. A null state or any other state counts as not
                    // playing, so the click plays.
                    if (playbackState == null || playbackState.getState() != 3) {
                        statusBar.mediaController.getTransportControls().play();
                        return;
                    } else {
                        statusBar.mediaController.getTransportControls().pause();
                        return;
                    }
                }
                return;
            case 3:
                Intent launchIntentForPackage = statusBar.getPackageManager().getLaunchIntentForPackage("com.example.gnssshare");
                // If the package has no launch intent, the click does nothing.
                if (launchIntentForPackage != null) {
                    statusBar.startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                return;
            case 4:
                LinksActivity.startWithTab(statusBar, 0);
                return;
            case 5:
                LinksActivity.startWithTab(statusBar, 1);
                return;
            default:
                statusBar.startActivity(new Intent(statusBar, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
        }
    }
}
