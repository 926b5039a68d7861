/*
 * Broadcast receiver that ends every delivery by refreshing the status bar's connectivity display.
 * In mode 0 it does only that. In any other mode it first copies GNSS data from the intent. A
 * connection-changed action sets the state string. Any other action updates the satellite count,
 * stamps the time and marks the state as connected.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.renverix.atlaslauncher.GeeStatusBar;

/**
 * Обновляет строку состояния. В режиме, отличном от 0, сначала принимает от GnssShare состояние
 * соединения или число спутников.
 */
public final class GnssStatusReceiver extends BroadcastReceiver {
    /** 0 — только обновить строку состояния, иначе — сообщение от GnssShare. */
    public final int mode;
    public final GeeStatusBar statusBar;

    public GnssStatusReceiver(GeeStatusBar statusBar, int mode) {
        this.mode = mode;
        this.statusBar = statusBar;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                this.statusBar.updateConnectivity();
                return;
            default:
                if ("dezz.gnssshare.CONNECTION_CHANGED".equals(intent.getAction())) {
                    // If the intent has no state extra, the stored state becomes null.
                    this.statusBar.gnssState = intent.getStringExtra("state");
                } else {
                    this.statusBar.gnssSatellites =
                        intent.getIntExtra("satellites", this.statusBar.gnssSatellites);
                    this.statusBar.gnssStateTime = SystemClock.elapsedRealtime();
                    this.statusBar.gnssState = "CONNECTED";
                }
                this.statusBar.updateConnectivity();
                return;
        }
    }
}
