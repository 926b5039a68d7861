/*
 * Checkbox handler that adds or removes one tile key in the saved shade tile list and stores the
 * list comma-joined. It then posts the first refresher on the container.
 */
package app.launcher;

import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

public final class ShadeTileToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final String tileKey;
    public final LinearLayout container;
    public final Runnable[] refreshers;

    public ShadeTileToggleListener(
            SettingsActivity activity,
            String tileKey,
            LinearLayout container,
            Runnable[] refreshers) {
        this.activity = activity;
        this.tileKey = tileKey;
        this.container = container;
        this.refreshers = refreshers;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ArrayList<String> keys = ShadePanel.selectedTiles(this.activity.prefs);
        if (isChecked) {
            // Checking appends the key at the end. ArrayList allows duplicates, and remove drops
            // only the first match.
            keys.add(tileKey);
        } else {
            keys.remove(tileKey);
        }
        this.activity.prefs.edit().putString("shade_tiles_car", TextUtils.join(",", keys)).apply();
        // post defers the refresh to a later turn of the message loop, after this check-change
        // callback has returned.
        this.container.post(this.refreshers[0]);
    }
}
