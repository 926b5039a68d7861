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

    public ActionClickListener(GeeStatusBar geeStatusBar, int i) {
        this.type = i;
        this.statusBar = geeStatusBar;
    }

    @Override
    public final void onClick(View view) {

        GeeStatusBar geeStatusBar = this.statusBar;
        switch (this.type) {
            case 0:
                ClimatePanel.openStockClimate(geeStatusBar);
                return;
            case 1:
                ClimatePanel.openStockClimate(geeStatusBar);
                return;
            case 2:
                MediaController mediaController = geeStatusBar.mediaController;
                if (mediaController != null) {
                    PlaybackState playbackState = mediaController.getPlaybackState();
                    // State 3 is STATE_PLAYING. A null state or any other state counts as not
                    // playing, so the click plays.
                    if (playbackState == null || playbackState.getState() != 3) {
                        geeStatusBar.mediaController.getTransportControls().play();
                        return;
                    } else {
                        geeStatusBar.mediaController.getTransportControls().pause();
                        return;
                    }
                }
                return;
            case 3:
                Intent launchIntentForPackage = geeStatusBar.getPackageManager().getLaunchIntentForPackage("com.example.gnssshare");
                // If the package has no launch intent, the click does nothing.
                if (launchIntentForPackage != null) {
                    geeStatusBar.startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                return;
            case 4:
                LinksActivity.startWithTab(geeStatusBar, 0);
                return;
            case 5:
                LinksActivity.startWithTab(geeStatusBar, 1);
                return;
            default:
                geeStatusBar.startActivity(new Intent(geeStatusBar, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
        }
    }
}
