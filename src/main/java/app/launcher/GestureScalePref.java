package app.launcher;

import android.content.SharedPreferences;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.function.Consumer;

/**
 * Gets a Boolean and sets or clears the mask bits in "gestures_scale_kinds", leaving the other
 * bits as they are.
 */
public final class GestureScalePref implements Consumer {
    public final SettingsActivity activity;
    public final int mask;

    public GestureScalePref(SettingsActivity settingsActivity, int i) {
        this.activity = settingsActivity;
        this.mask = i;
    }

    @Override
    public final void accept(Object obj) {
        Boolean bool = (Boolean) obj;
        int i = this.mask;
        int i2 = activity.prefs.getInt("gestures_scale_kinds", 0);
        SharedPreferences.Editor editor = activity.prefs.edit();
        // With a stored 0b0101 and a mask of 0b0010, true gives 0b0111 and false leaves 0b0101.
        editor.putInt("gestures_scale_kinds", bool.booleanValue() ? i2 | i : (~i) & i2).apply();
    }
}
