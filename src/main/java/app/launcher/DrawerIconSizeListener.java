/*
 * Saves the drawer icon size from the seek bar: each user change writes 40 plus 8 per progress
 * step to drawer_icon_size.
 */
package app.launcher;

import android.widget.SeekBar;

import com.renverix.atlaslauncher.SettingsActivity;

/** Drawer icon size listener: persists user changes under drawer_icon_size
 *  (40 plus 8 per step). */
public final class DrawerIconSizeListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsActivity activity; public DrawerIconSizeListener(SettingsActivity activity) { this.activity = activity; }
    @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        // Changes made by code, such as restoring the bar's position, are ignored, so only user
        // moves write the preference.
        if (!fromUser) return;
        // For example, progress 3 stores 40 + 3 * 8 = 64.
        activity.prefs.edit().putInt("drawer_icon_size", 40 + progress * 8).apply();
    }
    @Override public void onStartTrackingTouch(SeekBar s) {}
    @Override public void onStopTrackingTouch(SeekBar s) {}
}
