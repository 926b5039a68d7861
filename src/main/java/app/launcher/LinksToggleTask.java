/*
 * Flips one radio on the links screen. The enabled field is the state when the task was built, and
 * action 0 switches Wi-Fi, 1 the hotspot and any other action Bluetooth to the opposite state.
 */
package app.launcher;

import android.widget.Toast;

import com.renverix.atlaslauncher.LinksActivity;

public final class LinksToggleTask implements Runnable {
    public final int action;
    public final LinksActivity activity;
    public final boolean enabled;

    public LinksToggleTask(LinksActivity activity, boolean enabled, int action) {
        this.action = action;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // A false return from the manager only shows a toast; nothing is retried.
                if (!activity.wifiManager.setWifiEnabled(!enabled)) {
                    Toast.makeText(activity, "Не удалось переключить Wi‑Fi", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                WidgetLayouts.setHotspotEnabled(activity, !enabled);
                break;
            default:
                // Disables when currently on and enables when off; either call returning false
                // shows the toast.
                if (enabled ? !activity.bluetoothAdapter.disable() : !activity.bluetoothAdapter.enable()) {
                    Toast.makeText(activity, "Не удалось переключить Bluetooth", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
