/*
 * Compares elements in one of two ways chosen by mode, which also fixes the element type and the
 * meaning of the two extra arguments. Mode 0 orders widget providers by label, using a Collator
 * and a PackageManager. Any other mode orders Wi-Fi scan results using sortKey as the SSID that
 * ranks first and a map of saved SSIDs.
 */
package app.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

/** Sorts widget providers by label, or Wi-Fi scan results by current network, saved state and signal level. */
public final class MultiComparator implements Comparator {
    public final int mode;
    public final Object sortKey;
    public final Object extra;

    public MultiComparator(Object expression, Object source, int choice) {
        mode = choice;
        sortKey = expression;
        extra = source;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (mode) {
            case 0:
                AppWidgetProviderInfo a = (AppWidgetProviderInfo) first;
                AppWidgetProviderInfo b = (AppWidgetProviderInfo) second;
                PackageManager pm = (PackageManager) extra;
                return ((Collator) sortKey).compare(String.valueOf(a.loadLabel(pm)), String.valueOf(b.loadLabel(pm)));
            default:
                ScanResult result1 = (ScanResult) first;
                ScanResult result2 = (ScanResult) second;
                // The arguments are swapped so true sorts first: if only the first result matches
                // sortKey, compare(false, true) gives -1 and it comes first. Ties go saved before
                // unsaved, then higher level first, so -40 comes before -70.
                int result = Boolean.compare(result2.SSID.equals(sortKey), result1.SSID.equals(sortKey));
                if (result == 0) {
                    result = Boolean.compare(((HashMap) extra).containsKey(result2.SSID), ((HashMap) extra).containsKey(result1.SSID));
                    if (result == 0) result = Integer.compare(result2.level, result1.level);
                }
                return result;
        }
    }
}
