package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;

/**
 * Handles clicks on the home screen, and the action code picks what a click does. It can open the
 * stock climate screen, the widget picker, settings, all apps or notification-access settings,
 * leave edit mode, or handle a tap on the widget area. Codes 1 and 6 do the same thing, and so do
 * codes 2 and 5.
 */
public final class HomeClickHandler implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickHandler(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                ClimatePanel.openStockClimate(activity);
                return;
            case 1:
                activity.showWidgetPicker();
                return;
            case 2:
                SettingsActivity.open(activity, 0, 0);
                return;
            case 3:
                AllAppsActivity.launch(activity);
                return;
            case 4:
                // While widgets are being edited, a tap here only leaves edit mode.
                if (activity.editingWidgets) {
                    activity.setEditMode(false);
                    return;
                }
                // With the preference on, the first tap records its time, and a second tap within
                // the double-tap timeout plus the tap timeout toggles the hidden widgets. If those
                // timeouts add up to 400 ms, taps 250 ms apart toggle and taps 500 ms apart only
                // restart the wait. With the preference off, the tap does nothing.
                if (activity.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("hide_widgets_double_tap", false)) {
                    long now = SystemClock.uptimeMillis();
                    long elapsed = now - activity.lastEventTime;
                    long limit = ViewConfiguration.getDoubleTapTimeout() + ViewConfiguration.getTapTimeout();
                    if (elapsed > limit) {
                        activity.lastEventTime = now;
                        return;
                    } else {
                        // Resetting the time to 0 makes the next tap start a new pair instead of
                        // pairing with this one.
                        activity.lastEventTime = 0L;
                        activity.setWidgetsHidden(!activity.widgetsHidden);
                        return;
                    }
                }
                return;
            case 5:
                SettingsActivity.open(activity, 0, 0);
                return;
            case 6:
                activity.showWidgetPicker();
                return;
            case 7:
                activity.setEditMode(false);
                return;
            default:
                // Any action outside 0 to 7 opens the system notification listener settings. If no
                // activity handles that intent, the RuntimeException is logged and the click is
                // ignored.
                try {
                    activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    return;
                } catch (RuntimeException ex) {
                    Log.w("GeeClimate", "No notification access settings", ex);
                    return;
                }
        }
    }
}
