/*
 * Handles taps in the list of AllAppsActivity, taking the tapped entry from activity.apps by
 * position. The activity's mode string picks a window or split-screen flow run through
 * SplitScreenUtils, and each of these finishes the activity when done. With any other mode, a tap
 * launches the app, or in hide mode toggles it in the saved hidden set.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renverix.atlaslauncher.AllAppsActivity;

import org.json.JSONArray;

/** Click behavior for all application lists: hiding, launch and split modes. */
public final class AppClickListener implements AdapterView.OnItemClickListener {

    public final AllAppsActivity activity;

    public AppClickListener(AllAppsActivity act) {
        activity = act;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int pos, long id) {
        AppEntry entry = activity.apps.get(pos);
        // A null mode becomes "" so it matches no case and falls through to launch or hide.
        switch (activity.mode != null ? activity.mode : "") {
            case "new_window":
                SplitScreenUtils.openInWindow(activity, entry.component, null);
                activity.finish();
                return;
            case "window": {
                ComponentName prev = SplitScreenUtils.getStoredComponent(activity, "window_app");
                // A stored window app from another package is closed before the new one opens; one
                // from the same package is not.
                if (prev != null && !prev.getPackageName().equals(entry.component.getPackageName())) {
                    SplitScreenUtils.closeAndGoHome(activity, prev);
                }
                SplitScreenUtils.openInWindow(activity, entry.component, null);
                activity.finish();
                return;
            }
            case "split": {
                ComponentName windowApp = SplitScreenUtils.getStoredComponent(activity, "window_app");
                if (windowApp != null) SplitScreenUtils.startSplit(activity, windowApp, entry.component);
                activity.finish();
                return;
            }
            case "new_split": {
                // The first tap keeps the entry as the top app and updates the hint, leaving the
                // activity open. The second tap supplies the bottom app, saves the pair as a
                // preset and starts the split.
                if (activity.pendingSplit == null) {
                    activity.pendingSplit = entry;
                    activity.hintView.setText("«" + entry.label + "» будет сверху. Выберите приложение для нижней половины.");
                    return;
                }
                SplitScreenUtils.savePreset(activity, activity.pendingSplit.component, entry.component);
                SplitScreenUtils.startSplit(activity, activity.pendingSplit.component, entry.component);
                activity.finish();
                return;
            }
        }
        if (!activity.hideMode) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(entry.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                // The activity finishes only when the launch succeeds; on failure a toast appears
                // and the list stays open.
                activity.finish();
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(activity, "Не удалось открыть " + entry.label, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String flat = entry.component.flattenToString();
        // remove returns true for an app that is already hidden, which unhides it; otherwise the
        // app is added, so each tap flips its state before the whole set is saved.
        if (!activity.hiddenApps.remove(flat)) activity.hiddenApps.add(flat);
        activity.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
                .putString("hidden_apps", new JSONArray(activity.hiddenApps).toString()).apply();
        activity.adapter.notifyDataSetChanged();
    }
}
