/*
 * Adds the tapped app to the favourites list and saves it, passing the container along to
 * saveFavorites.
 */
package app.launcher;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

public final class ShortcutPickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final ArrayList selected;
    public final ArrayList options;
    public final LinearLayout container;

    public ShortcutPickListener(SettingsActivity activity, ArrayList selected, ArrayList options, LinearLayout container) {
        this.activity = activity;
        this.selected = selected;
        this.options = options;
        this.container = container;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // The index from the dialog selects from options, so the dialog's items must be in the
        // same order as options.
        String flattened = ((AppEntry) this.options.get(i)).component.flattenToString();
        // selected is the caller's own list, changed in place before saving.
        selected.add(flattened);
        activity.saveFavorites(selected, this.container);
    }
}
