/*
 * Shows one value on the service's overlay as a titled slider, mapping the value into its range as
 * a fraction from 0 to 1.
 */
package app.launcher;

import com.renverix.atlaslauncher.GestureFilterService;

import java.util.Locale;

public final class ClimateSliderUpdater implements Runnable {
    public final GestureFilterService service;
    public final int mode;
    public final float value;
    public final float minValue;
    public final float maxValue;

    public ClimateSliderUpdater(GestureFilterService service, int mode, float value, float minValue, float maxValue) {
        this.service = service;
        this.mode = mode;
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public final void run() {
        ClimateOverlay overlay = this.service.overlay;
        String title = "Яркость";
        float val = this.value;
        // An empty or inverted range returns before the division below.
        if (maxValue <= minValue) {
            return;
        }
        // Modes 2 and 3 show temperatures with one decimal and a degree sign; every other mode
        // keeps the default title and shows a rounded whole number.
        boolean temperature = mode == 2 || mode == 3;
        if (mode == 2) {
            title = "Водитель";
        } else if (mode == 3) {
            title = "Пассажир";
        }
        String value = temperature ? String.format(Locale.ROOT, "%.1f°", val) : String.valueOf(Math.round(val));
        // Example: 22.0 in a range of 16 to 28 gives 0.5; values outside the range are clamped.
        overlay.show(mode, title, value, Math.max(0.0f, Math.min(1.0f, (val - minValue) / (maxValue - minValue))));
    }
}
