/*
 * Relays Bluetooth broadcasts to a LinksActivity, with the mode chosen at construction. In mode 0
 * it records named devices found during discovery, keyed by address, and tracks whether discovery
 * is running. It also ends a pending pairing by opening the device dialog, and redraws the
 * activity when its tab 1 is showing. Any other mode recreates the activity on every broadcast.
 */
package app.launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renverix.atlaslauncher.LinksActivity;

public final class BluetoothReceiver extends BroadcastReceiver {
    /**
     * 0 selects the Bluetooth handling in onReceive; any other value makes every broadcast
     * recreate the activity.
     */
    public final int mode;
    public final LinksActivity activity;

    public BluetoothReceiver(LinksActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                String action = intent.getAction();
                boolean found = BluetoothDevice.ACTION_FOUND.equals(action);
                if (found) {
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices without a readable name are skipped, and the early return also skips
                    // the refresh below. Keying by address means a device seen twice replaces its
                    // earlier entry.
                    if (device != null && !TextUtils.isEmpty(device.getName())) {
                        activity.discoveredDevices.put(device.getAddress(), device);
                    } else {
                        return;
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    activity.discovering = true;
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    activity.discovering = false;
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing state extra reads as BOND_NONE, which clears the pending pairing
                    // below; BOND_BONDING and other states change nothing.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    if (device != null && state == BluetoothDevice.BOND_BONDED && device.getAddress().equals(activity.pendingName)) {
                        activity.pendingName = null;
                        activity.showDeviceDialog(device);
                    } else if (device != null && state == BluetoothDevice.BOND_NONE) {
                        activity.pendingName = null;
                    }
                }
                if (activity.currentTab == 1) {
                    activity.refreshContent();
                    break;
                }
                break;
            default:
                this.activity.recreate();
                break;
        }
    }
}
