/*
 * Self-rescheduling task on the status bar's root layout. Mode 0 starts an internet probe for the
 * active network every 15 seconds; any other mode refreshes connectivity every 2 seconds. Each run
 * posts itself again, so one initial post keeps it going until it is removed.
 */
package app.launcher;

import android.net.Network;

import com.renverix.atlaslauncher.GeeStatusBar;

public final class PeriodicProbe implements Runnable {
    /** Номер ветки: 0 = проверка интернета раз в 15 с, иначе обновление раз в 2 с. */
    public final int mode;

    public final GeeStatusBar bar;

    public PeriodicProbe(GeeStatusBar bar, int coverLatch) {
        this.mode = coverLatch;
        this.bar = bar;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                Network probeNet = bar.activeNetwork;
                // With no active network the probe is skipped, but the task still reschedules.
                if (probeNet != null) {
                    // The probe runs on its own thread, off the UI thread that runs this task.
                    new Thread(new DispatchRunnable(this, probeNet, 8), "internet-probe").start();
                }
                bar.rootLayout.postDelayed(this, 15000L);
                return;
            default:
                bar.updateConnectivity();
                bar.rootLayout.postDelayed(this, 2000L);
                return;
        }
    }
}
