package app.launcher;

import java.util.Locale;

/**
 * Holds one radio station entry; of its fields, format reads only frequency and turns it into a
 * display number.
 */
public final class FrequencyHolder {
    public String label;
    public int frequency;
    public int band;
    public int iconResId;
    public int stepValue;
    public int endValue;

    /** Formats the frequency for display with one decimal place. */
    public final String format() {
        // The scale is inferred from the magnitude: 101500 / 1000, 10150 / 100 and 1015 / 10 all
        // give 101.5.
        float divisor;
        if (frequency >= 20000) divisor = 1000f;
        else if (frequency >= 2000) divisor = 100f;
        else divisor = 10f;
        return String.format(Locale.ROOT, "%.1f", frequency / divisor);
    }
}
