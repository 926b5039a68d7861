/*
 * Each mode casts target to its own type, so mode and target must match or the cast throws
 * ClassCastException.
 */
package app.launcher;

import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.LinksActivity;
import com.renverix.atlaslauncher.SettingsActivity;
import com.renverix.atlaslauncher.ShellConsoleActivity;

/** Runs one of several small actions that carry an int value; the action is chosen by mode. */
public final class UiTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;

    public UiTask(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                OpenAppsPanel panel = (OpenAppsPanel) target;
                // The task is removed first, and its package is then looked up by the same id in
                // taskPackages.
                SplitScreenUtils.removeTask(value);
                String packageName = (String) panel.taskPackages.get(value);
                // For a switchable package, the panel posts HomeTask mode 2 if the app is still
                // running and force-stops it otherwise; other packages are left alone.
                if (panel.isSwitchable(packageName)) {
                    if (panel.isAppRunning(packageName)) {
                        panel.mainHandler.post(new HomeTask(panel, 2));
                        return;
                    }
                    SplitScreenUtils.forceStopPackage(packageName);
                    return;
                }
                return;
            case 1:
                ShadePanel shade = (ShadePanel) target;
                // value is sent to the car repository with the fixed key and Integer.MIN_VALUE as
                // its second argument.
                shade.carRepository.setValue(570491136, Integer.MIN_VALUE, value);
                return;
            case 2:
                // Brightness from PowerCallbackBinder reaches its activity here, on the UI thread.
                HomeActivity.setClusterBrightness(((PowerCallbackBinder) target).activity, value);
                return;
            case 3:
                ((LinksActivity) target).selectTab(value);
                return;
            case 4:
                SettingsActivity settings = (SettingsActivity) target;
                Toast.makeText(settings, "Готово: " + value + " приложений", Toast.LENGTH_LONG).show();
                return;
            case 5:
                ShellConsoleActivity console = (ShellConsoleActivity) target;
                // Zero leads to connecting to Shizuku; any other value shows the permission-denied
                // status.
                if (value == 0) {
                    console.connectShizuku();
                    return;
                } else {
                    console.setStatus("GeeLauncher не получил разрешение Shizuku.");
                    return;
                }
            default:
                ShizukuConnection shellService = (ShizukuConnection) target;
                // UID 0 is labelled root and 2000 shell/ADB; any other UID is shown without a
                // label.
                String status = "Shizuku подключён · UID " + value
                        + (value == 0 ? " · root" : value == 2000 ? " · shell/ADB" : "");
                ShellConsoleActivity activity = shellService.activity;
                activity.setStatus(status);
                return;
        }
    }
}
