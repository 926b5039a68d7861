/*
 * On each GNSS status update, counts the satellites used in the current fix, stores that count
 * with an elapsed-realtime timestamp on the status bar, then refreshes its connectivity display.
 */
package app.launcher;

import android.location.GnssStatus;
import android.os.SystemClock;

import com.renverix.atlaslauncher.GeeStatusBar;

public final class GnssSatelliteCounter extends GnssStatus.Callback {
    public final GeeStatusBar bar;

    public GnssSatelliteCounter(GeeStatusBar bar) {
        this.bar = bar;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        int fixed = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) {
                fixed++;
            }
        }
        bar.gnssFix = fixed;
        // elapsedRealtime is monotonic, so how old the fix is does not depend on wall-clock
        // changes.
        bar.gnssFixTime = SystemClock.elapsedRealtime();
        bar.updateConnectivity();
    }
}
