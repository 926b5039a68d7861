package app.launcher;

import java.util.Locale;

/**
 * Pairs a raw frequency with its text. format scales by magnitude as FrequencyHolder does and then
 * rejects values outside the range.
 */
public final class FrequencyInfo {
    public final String text;
    public final int rawValue;

    public FrequencyInfo(int rawValue, String text) {
        this.text = text;
        this.rawValue = rawValue;
    }

    /** Formats the frequency for display, or returns null when it lies outside 87.5–108.0. */
    public final String format() {
        float divisor;
        if (rawValue >= 20000) divisor = 1000f;
        else if (rawValue >= 2000) divisor = 100f;
        else divisor = 10f;
        float value = rawValue / divisor;
        // For example, 1500 / 10 = 150.0 returns null, while 875 / 10 = 87.5 is kept, since both
        // bounds are inclusive.
        if (value < 87.5f || value > 108f) return null;
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
