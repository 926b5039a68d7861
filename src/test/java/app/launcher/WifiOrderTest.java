/*
 * Checks the order a MultiComparator gives Wi-Fi scan results: the network named as current comes
 * first, then saved networks, then the rest by signal level.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiOrderTest {
    /**
     * Builds a bare ScanResult carrying only the name and signal level that the ordering reads.
     */
    private static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void currentNetworkFirstThenSavedThenStronger() {
        HashMap<String, Integer> saved = new HashMap<>();
        saved.put("Saved", 3);
        List<ScanResult> list = new ArrayList<>(Arrays.asList(
                scan("Strong", -40), scan("Weak", -80), scan("Saved", -90), scan("Home", -70)));
        // Saved at -90 still outranks Strong at -40, and Strong outranks Weak at -80.
        list.sort(new MultiComparator("Home", saved, 1));
        List<String> ssids = new ArrayList<>();
        for (ScanResult result : list) ssids.add(result.SSID);
        assertEquals(Arrays.asList("Home", "Saved", "Strong", "Weak"), ssids);
    }
}
