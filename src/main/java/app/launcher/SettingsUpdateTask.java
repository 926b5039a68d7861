package app.launcher;

import android.app.AlertDialog;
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

    public SettingsUpdateTask(SettingsActivity settingsActivity, LinearLayout linearLayout, int i) {
        this.type = i;
        this.activity = settingsActivity;
        this.layout = linearLayout;
    }

    @Override
    public final void run() {
        int i = 0;
        switch (this.type) {
            case 0:
                LinearLayout linearLayout = this.layout;
                SettingsActivity settingsActivity = this.activity;
                boolean z = settingsActivity.prefs.getBoolean("wallpaper_slideshow", false);
                if (!z) {
                    // 8 is View.GONE. 0 (VISIBLE) stays when the slideshow preference is on.
                    i = 8;
                }
                linearLayout.setVisibility(i);
                if (z) {
                    // Turning the slideshow on drops any stored video wallpaper before the
                    // permissions are released and the wallpaper refreshed.
                    settingsActivity.prefs.edit().remove("wallpaper_video").apply();
                    settingsActivity.releaseStaleUriPermissions();
                    settingsActivity.refreshWallpaper();
                    return;
                }
                return;
            default:
                SettingsActivity settingsActivity2 = this.activity;
                LinearLayout linearLayout2 = this.layout;
                ArrayList fovorites = settingsActivity2.loadFavorites();
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                for (AppEntry appEntry : (List<AppEntry>) settingsActivity2.loadAppEntries()) {
                    // Apps already in favorites are skipped, matched by the flattened component
                    // string. Both lists grow together, so a picked row index maps to its
                    // AppEntry.
                    if (!fovorites.contains(appEntry.component.flattenToString())) {
                        arrayList.add(appEntry);
                        arrayList2.add(appEntry.label + " · " + appEntry.component.getPackageName());
                    }
                }
                // With nothing left to add, a toast is shown instead of an empty dialog.
                if (arrayList.isEmpty()) {
                    Toast.makeText(settingsActivity2, "Все приложения уже добавлены", 0).show();
                    return;
                } else {
                    settingsActivity2.sizeDialog(new AlertDialog.Builder(settingsActivity2).setTitle("Добавить в док").setItems((CharSequence[]) arrayList2.toArray(new String[0]), new ShortcutPickListener(settingsActivity2, fovorites, arrayList, linearLayout2)).show());
                    return;
                }
        }
    }
}
