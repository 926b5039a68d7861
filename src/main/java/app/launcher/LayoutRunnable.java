/*
 * Fills or restyles a LinearLayout when run, passing the stored activity, layout and callback to
 * one WidgetLayouts method chosen by action: 0 for volume, 1 for connectivity, and any other value
 * for clock style.
 */
package app.launcher;

import android.widget.LinearLayout;

import com.renverix.atlaslauncher.SettingsActivity;

// fills a layout through WidgetLayouts, selected by `action`
public final class LayoutRunnable implements Runnable {

    public final SettingsActivity activity;
    public final LinearLayout layout;
    public final ViewportState callback;
    public final int action;

    public LayoutRunnable(SettingsActivity activity, LinearLayout layout, ViewportState callback, int action) {
        this.activity = activity;
        this.layout = layout;
        this.callback = callback;
        this.action = action;
    }

    /**
     * Each run repeats the same call with the three arguments captured at construction.
     */
    @Override public void run() {
        switch (action) {
            case 0 -> WidgetLayouts.populateVolume(activity, layout, callback);
            case 1 -> WidgetLayouts.populateConnectivity(activity, layout, callback);
            default -> WidgetLayouts.applyClockStyle(activity, layout, callback);
        }
    }
}
