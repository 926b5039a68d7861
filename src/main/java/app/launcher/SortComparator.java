/*
 * Orders lists by one of four keys chosen at construction. Mode 0 sorts apps by label, ignoring
 * case. Mode 1 puts the newest notifications first. Mode 2 puts connected Bluetooth devices first.
 * Any other value sorts devices by name, ignoring case.
 */
package app.launcher;

import android.bluetooth.BluetoothDevice;
import android.service.notification.StatusBarNotification;

import com.renverix.atlaslauncher.LinksActivity;

import java.util.Comparator;

/**
 * Comparators selected by {@code mode}: app label, notification post time,
 * Bluetooth connection state, Bluetooth device name.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0 -> {
                AppEntry x = (AppEntry) a, y = (AppEntry) b;

                return x.label.compareToIgnoreCase(y.label);
            }
            case 1 -> {
                // Newest first.
                StatusBarNotification x = (StatusBarNotification) a, y = (StatusBarNotification) b;
                // The arguments are swapped so a later post time sorts earlier.
                return Long.compare(y.getPostTime(), x.getPostTime());
            }
            case 2 -> {
                // Connected devices first.
                return Boolean.compare(
                        LinksActivity.isDeviceConnected((BluetoothDevice) b),
                        LinksActivity.isDeviceConnected((BluetoothDevice) a));
            }
            default -> {
                // Alphabetical by device name.
                return LinksActivity.getDeviceName((BluetoothDevice) a)
                        .compareToIgnoreCase(
                                LinksActivity.getDeviceName((BluetoothDevice) b));
            }
        }
    }
}
