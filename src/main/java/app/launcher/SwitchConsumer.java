/*
 * Handles the Boolean from one switch in a group. It saves the value under keys[index] and runs
 * the callback, unless turning the switch off would leave no switch in the group on.
 */
package app.launcher;

import android.widget.Switch;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.Arrays;
import java.util.function.Consumer;

public final class SwitchConsumer implements Consumer {
	public final SettingsActivity activity;
	public final Switch[] switches;
	public final int index;
	public final String[] keys;
	public final LayoutRunnable callback;

	public SwitchConsumer(SettingsActivity activity, Switch[] switches, int index, String[] keys, LayoutRunnable callback) {
		this.activity = activity;
		this.switches = switches;
		this.index = index;
		this.keys = keys;
		this.callback = callback;
	}

	@Override
	public void accept(Object o) {
		Boolean on = (Boolean) o;
		SettingsActivity settings = activity;
		// At least one of the switches stays on
		if (!on && Arrays.stream(switches).noneMatch(new CheckedFilter(1))) {
			// Re-checking the switch instead of saving leaves the stored key and the layout
			// unchanged.
			switches[index].setChecked(true);
		} else {
			settings.prefs.edit().putBoolean(keys[index], on).apply();
			callback.run();
		}
	}
}
