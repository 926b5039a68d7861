package app.launcher;

import com.renverix.atlaslauncher.ShellConsoleActivity;

public final class ShellKeyListener {
    public final ShellConsoleActivity activity;

    public ShellKeyListener(ShellConsoleActivity activity) {
        this.activity = activity;
    }

    public final void handleMenuKey(int keyCode, int dir) {
        // Only the menu key (82) is acted on. The work is posted to the main handler as task mode
        // 5.
        if (keyCode != 82) {
            return;
        }
        activity.mainHandler.post(new ShellConsoleTask(activity, dir, 5));
    }
}
