package app.launcher;

import com.renverix.atlaslauncher.ShellConsoleActivity;

import rikka.shizuku.Shizuku;

public final class ShellKeyListener implements Shizuku.OnRequestPermissionResultListener {
    public final ShellConsoleActivity activity;

    public ShellKeyListener(ShellConsoleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        // Only the console's own request (82) is acted on. The result is posted to the main
        // handler as UiTask mode 5.
        if (requestCode != 82) {
            return;
        }
        activity.mainHandler.post(new UiTask(activity, grantResult, 5));
    }
}
