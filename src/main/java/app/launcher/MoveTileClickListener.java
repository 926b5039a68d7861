/*
 * Click handler that reorders the saved shade tiles by swapping the tile at position with the one
 * delta places away. It writes the list back as a comma-joined preference and runs the first
 * refresher to rebuild the UI.
 */
package app.launcher;

import android.text.TextUtils;
import android.view.View;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class MoveTileClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int position;
    public final int delta;
    public final Runnable[] refreshers;

    public MoveTileClickListener(
            SettingsActivity activity, int position, int delta, Runnable[] refreshers) {
        this.activity = activity;
        this.position = position;
        this.delta = delta;
        this.refreshers = refreshers;
    }

    @Override
    public void onClick(View view) {
        ArrayList<String> keys = ShadePanel.selectedTiles(this.activity.prefs);
        // Collections.swap throws IndexOutOfBoundsException if position plus delta falls outside
        // the list, so the listener may only be attached where that slot exists.
        Collections.swap(keys, this.position, this.position + this.delta);
        this.activity.prefs.edit().putString("shade_tiles_car", TextUtils.join(",", keys)).apply();
        this.refreshers[0].run();
    }
}
