package app.launcher;

import android.view.View;

/** Fades the overlay's panel out (mode 0) and hides it once the fade ends
 *  (any other mode). */
public final class FadeOutTask implements Runnable {
    public final int mode;
    public final ClimateOverlay overlay;

    public FadeOutTask(ClimateOverlay overlay, int mode) {
        this.mode = mode;
        this.overlay = overlay;
    }

    @Override public void run() {
        switch (mode) {
            // The fade lasts 250 ms. The panel is hidden only when the fade ends, and INVISIBLE
            // keeps its layout space.
            case 0: overlay.panel.animate().alpha(0f).setDuration(250).withEndAction(new FadeOutTask(overlay, 1)).start(); break;
            default: overlay.panel.setVisibility(View.INVISIBLE); break;
        }
    }
}
