/*
 * Receives broadcasts and, depending on the action type fixed at construction, either recreates
 * the wrapped activity or records a numeric value in the wrapped service's maps. The wrapper must
 * be the class the chosen type casts to: AllAppsActivity for type 0, GestureFilterService for type
 * 1 and SettingsActivity for any other type.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BaseBundle;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.GestureFilterService;
import com.renverix.atlaslauncher.SettingsActivity;

/**
 * Generic action-type-flagged BroadcastReceiver: either recreates the
 * owning activity or stores a float/int value carried by a
 * gesture-filter broadcast.
 */
public final class ActionBroadcastReceiver extends BroadcastReceiver {
    public final int actionType;
    public final ContextWrapper wrapper;

    public ActionBroadcastReceiver(ContextWrapper receiver, int actionType) {
        this.actionType = actionType;
        this.wrapper = receiver;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.actionType) {
            case 0:
                ((AllAppsActivity) this.wrapper).recreate();
                return;
            case 1:
                BaseBundle extras = intent.getExtras();
                // Any missing extra stays null; the toString call below then throws, the catch
                // swallows it and nothing is stored.
                Object idRaw = extras == null ? null : extras.get("id");
                Object areaRaw = extras == null ? null : extras.get("area");
                Object valueRaw = extras == null ? null : extras.get("value");
                try {
                    // The key joins the trimmed id and area, so id " 5 " and area "top" give
                    // "5_top".
                    String prefKey = idRaw.toString().trim() + "_" + areaRaw.toString().trim();
                    boolean useIntValue = intent.getAction().contains("_INT_");
                    if (useIntValue) {
                        // The value is parsed as a double and then rounded, so "2.6" stores 3;
                        // Math.round returns a long, which is narrowed to int.
                        int intValue = (int) Math.round(Double.parseDouble(valueRaw.toString().trim()));
                        ((GestureFilterService) this.wrapper).intValues.put(prefKey, intValue);
                        return;
                    }
                    float floatValue = Float.parseFloat(valueRaw.toString().trim());
                    ((GestureFilterService) this.wrapper).floatValues.put(prefKey, floatValue);
                    return;
                } catch (RuntimeException ignored) {
                    return;
                }
            default:
                ((SettingsActivity) this.wrapper).recreate();
        }
    }
}
