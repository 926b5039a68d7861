/*
 * Click handler whose action depends on kind: kind 0 deletes one saved split-screen preset from a
 * HomeActivity dialog and then reopens the windows dialog, and any other kind stores an accent
 * palette choice from SettingsActivity and spreads the theme change. The activity and payload are
 * cast to match the kind, so callers must pass a matching pair.
 */
package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final int position;
    public final Object payload;

    public ActionClickListener4(Activity activity, int position, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                HomeActivity homeActivity = (HomeActivity) activity;
                ArrayList presets = SplitScreenUtils.loadSplitPresets(homeActivity);
                // An out-of-range position leaves the list as it is, but the list is still saved
                // back.
                if (position >= 0 && position < presets.size()) {
                    presets.remove(position);
                }
                SplitScreenUtils.savePresets(homeActivity, presets);
                ((Dialog) payload).dismiss();
                homeActivity.showWindowsDialog();
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                settingsActivity.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putInt("gee_accent_palette", position).apply();
                SplitScreenUtils.applyTheme(settingsActivity);
                // setPackage limits the theme-changed broadcast to this app. It is sent after
                // applyTheme, so by the time receivers run, the new palette index is already
                // stored.
                settingsActivity.sendBroadcast(new Intent("com.geely.geelauncher.THEME_CHANGED").setPackage(settingsActivity.getPackageName()));
                GeeStatusBar.restart(settingsActivity);
                ((DispatchRunnable) payload).run();
                return;
        }
    }
}
