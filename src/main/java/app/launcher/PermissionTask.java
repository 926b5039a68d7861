/*
 * Runs one of three steps chosen by `kind`, on whatever thread it is given. Kind 0 force-stops a
 * package and reports the outcome in a toast. Kind 1 checks that Shizuku is reachable and
 * permitted, then starts a new thread running a kind 2 copy of itself. Kind 2 grants the package's
 * permissions off the caller thread and posts the integer result back to the UI thread as an
 * AsyncJob.
 */
package app.launcher;

import android.content.pm.PackageManager;
import android.widget.Toast;

import rikka.shizuku.Shizuku;
import com.renverix.atlaslauncher.HomeActivity;

public final class PermissionTask implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final String packageName;
    public final AppEntry appInfo;

    public PermissionTask(HomeActivity activity, String packageName, AppEntry appInfo, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.packageName = packageName;
        this.appInfo = appInfo;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // stopApp
                boolean ok = SplitScreenUtils.forceStopPackage(packageName);
                Toast.makeText(
                    activity,
                    ok
                            ? appInfo.label + " остановлено"
                            : "Не удалось остановить",
                    Toast.LENGTH_SHORT
                ).show();
                break;
            }
            case 1: { // ensure Shizuku is available, then grant permissions on a worker thread
                boolean ok;
                try {
                    // checkSelfPermission is only called when pingBinder succeeds; any
                    // RuntimeException from either call counts as unavailable.
                    ok = Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
                } catch (RuntimeException ex) {
                    ok = false;
                }
                if (!ok) {
                    Toast.makeText(activity, "Shizuku не запущен", Toast.LENGTH_SHORT).show();
                } else {
                    // Kind 2 falls to the default branch, so the blocking grant never runs on the
                    // thread that performed the check.
                    new Thread(new PermissionTask(activity, packageName, appInfo, 2), "grant-one").start();
                }
                break;
            }
            default: { // grant permissions, then continue on the UI thread
                int result = SplitScreenUtils.grantAllPermissions(activity, packageName);
                // Kind 4 tells AsyncJob how to handle the forwarded grant result.
                activity.runOnUiThread(new AsyncJob(activity, appInfo, result, 4));
                break;
            }
        }
    }
}
