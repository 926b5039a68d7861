/*
 * Runs a button action on the links screen. Action 0 toggles Bluetooth discovery from the current
 * discovering flag, 1 asks the system to make the device discoverable, and any other action closes
 * the screen.
 */
package app.launcher;

import android.content.Intent;
import android.widget.Toast;

import com.renverix.atlaslauncher.LinksActivity;

public final class LinksActionTask implements Runnable {
    public final int action;
    public final LinksActivity activity;

    public LinksActionTask(LinksActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                activity.setBluetoothDiscovery(!activity.discovering);
                break;
            case 1:
                try {
                    // Requests 120 seconds of visibility. A RuntimeException, such as no activity
                    // handling the intent, shows a toast instead of crashing.
                    activity.startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE").putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 120));
                } catch (RuntimeException unused) {
                    Toast.makeText(activity, "Не удалось включить видимость", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}
