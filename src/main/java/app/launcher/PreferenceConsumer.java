/*
 * Saves a switch's Boolean state into the activity's prefs and then runs a follow-up. In mode 0
 * the key is "connectivity_climate" suffixed with the activity's widgetId, and payload must be a
 * Switch array whose first element is shown only while the value is true. In that mode onDone must
 * also be a LayoutRunnable. Every other mode uses payload itself as the String key.
 */
package app.launcher;

import android.view.View;
import android.widget.Switch;

import com.renverix.atlaslauncher.SettingsActivity;

import java.io.Serializable;
import java.util.function.Consumer;

public final class PreferenceConsumer implements Consumer {
	public final SettingsActivity activity;
	public final Serializable payload;
	public final Runnable onDone;
	public final int mode;

	public PreferenceConsumer(SettingsActivity activity, Serializable payload, Runnable onDone, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.payload = payload;
		this.onDone = onDone;
	}

	@Override
	public void accept(Object o) {
		Boolean on = (Boolean) o;
		switch (mode) {
		case 0:
			SettingsActivity settings = activity;
			String key = WidgetLayouts.suffixKey(settings.widgetId, "connectivity_climate");
			settings.prefs.edit().putBoolean(key, on).apply();
			// The dependent switch is shown only while this one is on
			Switch[] controls = (Switch[]) payload;
			controls[0].setVisibility(on ? View.VISIBLE : View.GONE);
			((LayoutRunnable) onDone).run();
			break;
		default:
			activity.prefs.edit().putBoolean((String) payload, on).apply();
			onDone.run();
		}
	}
}
