package app.launcher;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.session.MediaController;
import android.view.View;

import com.renverix.atlaslauncher.GeeStatusBar;

/**
 * For type 0 the target must be a GeeStatusBar. For any other type it must be a Runnable, or the
 * cast throws. Every long click is consumed.
 */
public final class LongClickAction implements View.OnLongClickListener {
    public final int type;
    public final Object target;

    public LongClickAction(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.type) {
            case 0:
                GeeStatusBar geeStatusBar = (GeeStatusBar) this.target;
                MediaController mediaController = geeStatusBar.mediaController;
                if (mediaController != null) {
                    PendingIntent sessionActivity = mediaController.getSessionActivity();
                    if (sessionActivity != null) {
                        try {
                            // A cancelled PendingIntent throws CanceledException. The code then
                            // falls through to the launch intent.
                            sessionActivity.send();
                            return true;
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                    // Without a usable session activity, fall back to the player's launch intent.
                    Intent launchIntentForPackage = geeStatusBar.getPackageManager().getLaunchIntentForPackage(geeStatusBar.mediaController.getPackageName());
                    if (launchIntentForPackage != null) {
                        geeStatusBar.startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                // Returns true even with no controller, so the long press is consumed either way.
                return true;
            default:
                Runnable runnable = (Runnable) this.target;
                runnable.run();
                return true;
        }
    }
}
