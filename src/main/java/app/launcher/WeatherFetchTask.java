/*
 * Fetches a compact forecast and a place name for the given coordinates. It caches both, with the
 * fetch time, in the widget's preferences and then posts the result to the widget. On an I/O error
 * it posts a different widget task instead and leaves the cache untouched.
 */
package app.launcher;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

// Loads the met.no forecast and the place name for a location, then stores
// both where the WeatherWidget reads them.
public final class WeatherFetchTask implements Runnable {
    public final WeatherWidget host;
    public final double lat;
    public final double lon;

    public WeatherFetchTask(WeatherWidget host, double lat, double lon) {
        this.host = host;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public final void run() {
        try {
            // Locale.ROOT keeps a dot as the decimal separator. Coordinates are rounded to four
            // decimals, e.g. 59.91234 becomes 59.9123.
            String response = WeatherWidget.fetchUrl(String.format(Locale.ROOT,
                    "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f",
                    lat, lon));
            String place = WeatherWidget.lookupPlaceName(lat, lon);
            SharedPreferences prefs = host.prefs;
            // When no name is found, the previously stored name is kept, or an empty string if
            // there is none.
            if (place == null) {
                place = prefs.getString("weather_place", "");
            }
            prefs.edit()
                    .putString("weather_cache", response)
                    .putString("weather_place", place)
                    .putLong("weather_fetched_at", System.currentTimeMillis())
                    .apply();
            host.post(new MultiActionTask(host, response, place, 9));
        } catch (IOException exception) {
            Log.w("GeeClimate", "No weather now", exception);
            host.post(new WeatherTask(host, 1));
        }
    }

}
