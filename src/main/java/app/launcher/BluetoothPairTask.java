/*
 * Deferred Bluetooth device action for the links screen. Action 0 opens the device dialog for a
 * bonded device or starts pairing with an unbonded one; any other action opens the dialog
 * directly.
 */
package app.launcher;

import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.renverix.atlaslauncher.LinksActivity;

public final class BluetoothPairTask implements Runnable {
    public final int action;
    public final LinksActivity activity;
    public final BluetoothDevice device;

    public BluetoothPairTask(LinksActivity linksActivity, BluetoothDevice bluetoothDevice, int action) {
        this.action = action;
        this.activity = linksActivity;
        this.device = bluetoothDevice;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                String address = device.getAddress();
                // 12 is BluetoothDevice.BOND_BONDED, so devices that are not bonded or are still
                // bonding take the pairing path.
                if (device.getBondState() == 12) {
                    activity.showDeviceDialog(device);
                } else {
                    // Set before createBond and cleared on both failure paths, so it only names a
                    // device whose pairing request was accepted.
                    activity.pendingName = address;
                    try {
                        if (!device.createBond()) {
                            activity.pendingName = null;
                            Toast.makeText(activity, "Не удалось начать сопряжение", Toast.LENGTH_SHORT).show();
                        }
                    } catch (SecurityException unused) {
                        activity.pendingName = null;
                        Toast.makeText(activity, "Нет разрешения на сопряжение", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after both success and failure so the list shows the new state.
                    activity.refreshContent();
                }
                break;
            default:
                activity.showDeviceDialog(device);
                break;
        }
    }
}
