/*
 * Runs one package action for the app list. Type 0 opens the system uninstall screen for the
 * package, and type 1 opens its app details settings page.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.renverix.atlaslauncher.AllAppsActivity;

/**
 * Package-action {@link Runnable}s (uninstall a package / open its app details).
 */
public final class PackageActionTask implements Runnable {

    public final int actionType;
    public final AllAppsActivity activity;
    public final String packageName;

    /** Starts the system uninstall flow for the package. */
    public PackageActionTask(AllAppsActivity activity, AppEntry info, String packageName) {
        this.actionType = 0;
        this.activity = activity;
        this.packageName = packageName;
    }

    /**
     * Opens the system app details settings for the package.
     *
     * @param packageName The package name.
     */
    public PackageActionTask(AllAppsActivity activity, String packageName) {
        this.actionType = 1;
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        switch (this.actionType) {
            case 0:
                // The flag is raised before the launch and lowered again below if the uninstall
                // screen can't be started, so it stays true only for a launch that went out.
                activity.launchedExternal = true;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
                } catch (ActivityNotFoundException | SecurityException e) {
                    activity.launchedExternal = false;
                    Toast.makeText(activity, "Удаление недоступно", Toast.LENGTH_SHORT).show();
                }
                return;
            // Any type other than 0 takes this path and sets the same flag before launching the
            // details screen.
            default:
                activity.launchedExternal = true;
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.packageName)));
                return;
        }
    }
}
