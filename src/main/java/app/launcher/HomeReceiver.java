package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renverix.atlaslauncher.HomeActivity;

// broadcasts for the home screen, selected by `action`
public final class HomeReceiver extends BroadcastReceiver {

    public final HomeActivity homeActivity;
    public final int action;

    public HomeReceiver(HomeActivity homeActivity, int action) {
        this.homeActivity = homeActivity;
        this.action = action;
    }

    /**
     * The refresh is handed to the executor as task 5, not run inside onReceive.
     */
    @Override public void onReceive(Context c, Intent intent) {
        switch (action) {
            case 0 -> { // a package changed; a real removal (not an update) also calls showIndicator
                // The cache is cleared before the task is queued, so the task never sees the old
                // entries.
                homeActivity.widgetSizeCache.clear();
                homeActivity.executor.execute(new HomeActionTask(homeActivity, 5));
                // EXTRA_REPLACING is true for the removal half of an update. That case skips the
                // indicator.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) homeActivity.showIndicator();
            }
            case 1 -> homeActivity.refreshWidgetsByType(-4); // refresh the volume widgets
            case 2 -> homeActivity.refreshWidgetsByType(-5); // refresh the connectivity widgets
            // Any other action value recreates the activity.
            default -> homeActivity.recreate();
        }
    }
}
