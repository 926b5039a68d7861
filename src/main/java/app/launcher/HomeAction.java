/*
 * Runs one of four dock or app-drawer actions for a package, chosen by type. Codes 0 and 2 remove
 * the package from the activity's favourites, store the remaining list as a JSON array under
 * "favorites" in the "home" preferences, and rebuild the dock. Code 1 asks the system to uninstall
 * the package. Any other code records it as pendingTag and shows a toast asking the user to drag
 * the icon.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;

import org.json.JSONArray;

// Shared home/app-drawer menu and drag callbacks.
public final class HomeAction implements Runnable {
    public final int type;
    public final HomeActivity activity;
    public final String packageName;

    public HomeAction(HomeActivity activity, String packageName, int type) {
        this.type = type;
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        switch(type) {
            case 0:
                {
                    activity.favoritePackages.remove(packageName);
                    // The list is written as a JSON string array, e.g. ["a.b","c.d"]; removing a
                    // package that isn't present leaves the list unchanged but still rewrites it
                    // and rebuilds the dock.
                    activity.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("favorites", new JSONArray(activity.favoritePackages).toString()).apply();
                    activity.rebuildDock();
                    return;
                }

            case 1:
                {
                    try {
                        // ACTION_DELETE with a package: URI opens the system uninstall prompt. A
                        // RuntimeException, such as no activity handling the intent, is caught and
                        // shown as a short toast instead.
                        activity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + packageName)));
                        return;
                    }
                    catch(RuntimeException ignored) {
                        Toast.makeText(activity, "Не удалось удалить", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

            case 2:
                {
                    activity.favoritePackages.remove(packageName);
                    activity.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("favorites", new JSONArray(activity.favoritePackages).toString()).apply();
                    activity.rebuildDock();
                    return;
                }

            default:
                {
                    activity.pendingTag = packageName;
                    Toast.makeText(activity, "Потяните значок, чтобы переместить", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
