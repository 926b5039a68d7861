package app.launcher;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * Stores a per-package switch in a comma-joined preference list.
 */
public final class SwitchToggleConsumer implements BiConsumer {
    public final int type;
    public final SettingsActivity activity;

    public SwitchToggleConsumer(SettingsActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void accept(Object packageName, Object checked) {
        SharedPreferences prefs = this.activity.prefs;
        switch (this.type) {
            case 0:
                ArrayList<String> hidden = OpenAppsPanel.switchHidden(prefs);
                // Removing first keeps entries unique. Type 0 adds to the hidden list when the
                // switch is off. Other types add to the full-screen list when it is on.
                hidden.remove(packageName);
                if (!(Boolean) checked) {
                    hidden.add((String) packageName);
                }
                // apply() persists asynchronously. The in-memory preferences update at once.
                prefs.edit().putString("switcher_hidden", TextUtils.join(",", hidden)).apply();
                return;
            default:
                ArrayList fullScreen = OneOsMediaClient.readFullScreenPackages(prefs);
                fullScreen.remove(packageName);
                if ((Boolean) checked) {
                    fullScreen.add(packageName);
                }
                prefs.edit().putString("workspace_full_screen", TextUtils.join(",", fullScreen)).apply();
                return;
        }
    }
}
