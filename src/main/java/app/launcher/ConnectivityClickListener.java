package app.launcher;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Toast;

/**
 * A Wi‑Fi, hotspot or Bluetooth tile of the connectivity widget: the same toggle as
 * LinksToggleTask. The tile is redrawn by the state broadcasts, not here.
 */
public final class ConnectivityClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final boolean disabled;
    public final boolean hotspot;
    public final Context context;
    public final boolean wifi;
    public final WifiManager wifiManager;
    public final BluetoothAdapter bluetoothAdapter;

    public ConnectivityClickListener(boolean enabled, boolean disabled, boolean hotspot, Context context,
            boolean wifi, WifiManager wifiManager, BluetoothAdapter bluetoothAdapter) {
        this.enabled = enabled;
        this.disabled = disabled;
        this.hotspot = hotspot;
        this.context = context;
        this.wifi = wifi;
        this.wifiManager = wifiManager;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public final void onClick(View view) {
        // Neither on nor off: the radio is switching, and a tap now is ignored.
        if (!enabled && !disabled) {
            return;
        }
        // enabled is the current state, so every branch asks for its opposite.
        if (hotspot) {
            WidgetLayouts.setHotspotEnabled(context, !enabled);
        } else if (wifi) {
            if (!wifiManager.setWifiEnabled(!enabled)) {
                Toast.makeText(context, "Не удалось переключить Wi‑Fi", Toast.LENGTH_SHORT).show();
            }
        } else if (enabled ? !bluetoothAdapter.disable() : !bluetoothAdapter.enable()) {
            Toast.makeText(context, "Не удалось переключить Bluetooth", Toast.LENGTH_SHORT).show();
        }
    }
}
