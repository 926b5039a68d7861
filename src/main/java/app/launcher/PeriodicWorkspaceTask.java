package app.launcher;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;

/**
 * Selector 0 checks the foreground tasks every 750 ms; any other selector opens the home activity.
 */
public final class PeriodicWorkspaceTask implements Runnable {
    public final int selector;

    public final OneOsMediaClient owner;

    public PeriodicWorkspaceTask(OneOsMediaClient owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0: {
                // Re-schedules itself for as long as the handler is set.
                OneOsMediaClient client = owner;
                // Setting connection to null stops the loop, because the next run sees null
                // and posts nothing.
                Handler handler = (Handler) client.connection;
                if (handler == null) {
                    break;
                }
                try {
                    if (SplitScreenUtils.isShizukuGranted()) {
                        client.updateForegroundTasks();
                    }
                } catch (RuntimeException e) {
                    // A failed check is only logged, and polling goes on.
                    Log.w("GeeClimate", "Workspace check failed", e);
                }
                handler.postDelayed(new PeriodicWorkspaceTask(client, 0), 750);
                break;
            }
            default: {
                GeeStatusBar context = (GeeStatusBar) owner.context;
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                // activity.
                context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
