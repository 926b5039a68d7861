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

    public SwitchToggleConsumer(SettingsActivity settingsActivity, int i) {
        this.type = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        switch (this.type) {
            case 0:
                String str = (String) obj;
                boolean booleanValue = ((Boolean) obj2).booleanValue();
                SharedPreferences sharedPreferences = this.activity.prefs;
                ArrayList switchHidden = OpenAppsPanel.switchHidden(sharedPreferences);
                // Removing first keeps entries unique. Type 0 adds to the hidden list when the
                // switch is off. Other types add to the full-screen list when it is on.
                switchHidden.remove(str);
                if (!booleanValue) {
                    switchHidden.add(str);
                }
                // apply() persists asynchronously. The in-memory preferences update at once.
                sharedPreferences.edit().putString("switcher_hidden", TextUtils.join(",", switchHidden)).apply();
                return;
            default:
                String str2 = (String) obj;
                boolean booleanValue2 = ((Boolean) obj2).booleanValue();
                SharedPreferences sharedPreferences2 = this.activity.prefs;
                ArrayList readFullScreenPackages = OneOsMediaClient.readFullScreenPackages(sharedPreferences2);
                readFullScreenPackages.remove(str2);
                if (booleanValue2) {
                    readFullScreenPackages.add(str2);
                }
                sharedPreferences2.edit().putString("workspace_full_screen", TextUtils.join(",", readFullScreenPackages)).apply();
                return;
        }
    }
}
