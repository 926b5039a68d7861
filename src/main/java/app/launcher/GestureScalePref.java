/*
 * Settings switch handler that sets or clears one bit in the gestures_scale_kinds preference.
 */
package app.launcher;


import com.renverix.atlaslauncher.SettingsActivity;

import java.util.function.Consumer;

public final class GestureScalePref implements Consumer {
    public final SettingsActivity activity;
    public final int mask;

    public GestureScalePref(SettingsActivity settingsActivity, int mask) {
        this.activity = settingsActivity;
        this.mask = mask;
    }

    @Override
    public final void accept(Object checked) {
        int kinds = activity.prefs.getInt("gestures_scale_kinds", 0);
        // Example: a stored 0b101 with mask 0b010 checked gives 0b111; with mask 0b100 unchecked
        // it gives 0b001. An unset preference reads as 0.
        activity.prefs.edit().putInt("gestures_scale_kinds", (Boolean) checked ? kinds | mask : ~mask & kinds).apply();
    }
}
