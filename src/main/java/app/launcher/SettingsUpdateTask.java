package app.launcher;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Type 0 syncs the slideshow section with its preference. Any other type opens the dock picker.
 */
public final class SettingsUpdateTask implements Runnable {
    public final int type;
    public final SettingsActivity activity;
    public final LinearLayout layout;

    public SettingsUpdateTask(SettingsActivity activity, LinearLayout layout, int type) {
        this.type = type;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                boolean slideshow = activity.prefs.getBoolean("wallpaper_slideshow", false);
                // VISIBLE stays when the slideshow preference is on.
                layout.setVisibility(slideshow ? View.VISIBLE : View.GONE);
                if (slideshow) {
                    // Turning the slideshow on drops any stored video wallpaper before the
                    // permissions are released and the wallpaper refreshed.
                    activity.prefs.edit().remove("wallpaper_video").apply();
                    activity.releaseStaleUriPermissions();
                    activity.refreshWallpaper();
                }
                return;
            default:
                ArrayList favorites = activity.loadFavorites();
                ArrayList<AppEntry> apps = new ArrayList<>();
                ArrayList<String> rows = new ArrayList<>();
                for (AppEntry appEntry : (List<AppEntry>) activity.loadAppEntries()) {
                    // Apps already in favorites are skipped, matched by the flattened component
                    // string. Both lists grow together, so a picked row index maps to its
                    // AppEntry.
                    if (!favorites.contains(appEntry.component.flattenToString())) {
                        apps.add(appEntry);
                        rows.add(appEntry.label + " · " + appEntry.component.getPackageName());
                    }
                }
                // With nothing left to add, a toast is shown instead of an empty dialog.
                if (apps.isEmpty()) {
                    Toast.makeText(activity, "Все приложения уже добавлены", Toast.LENGTH_SHORT).show();
                } else {
                    activity.sizeDialog(new AlertDialog.Builder(activity).setTitle("Добавить в док").setItems(rows.toArray(new String[0]), new ShortcutPickListener(activity, favorites, apps, layout)).show());
                }
                return;
        }
    }
}
