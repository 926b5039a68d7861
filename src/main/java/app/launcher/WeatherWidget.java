/*
 * Shows a home-screen weather card built from a cached forecast answer, and refreshes it on a
 * timer. On attach it first draws the JSON cached in the "home" preferences. refreshWeather then
 * either keeps a fresh cache and reschedules refreshTask, or takes the newest last-known location
 * and hands the coordinates to a WeatherFetchTask on the single-thread executor. showWeather
 * parses the timeseries into a current reading, a 24-hour range and up to seven date buckets, then
 * fills the texts and rebuilds forecastRow with one card per date. The static helpers fetch URLs,
 * find place names through two reverse geocoders with fallback, and map symbol codes to icons and
 * Russian captions.
 */
package app.launcher;

import static app.launcher.SplitScreenUtils.accentColor;
import static app.launcher.SplitScreenUtils.createTextView;
import static app.launcher.SplitScreenUtils.floatDpToPx;
import static app.launcher.SplitScreenUtils.idleTextColor;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Home screen weather card: current conditions and a row of daily forecasts. */
public final class WeatherWidget extends FrameLayout {

    private static final String TAG = "GeeClimate";

    /** Primary reverse geocoder. */
    private static final String GEOCODE =
            "https://api.bigdatacloud.net/data/reverse-geocode-client"
                    + "?latitude=%.4f&longitude=%.4f&localityLanguage=ru";

    /** The fallback geocoder when BigDataCloud gives no place. */
    private static final String GEOCODE_BACKUP =
            "https://nominatim.openstreetmap.org/reverse"
                    + "?format=jsonv2&zoom=10&accept-language=ru&lat=%.4f&lon=%.4f";

    /**
     * Thirty minutes: 30 * 60,000 = 1,800,000 ms. A cached answer younger than this is reused and
     * no location lookup runs.
     */
    private static final long REFRESH_INTERVAL = 30 * 60_000L;

    /**
     * Caps how many local dates are collected from the timeseries, so the forecast row holds at
     * most seven cards.
     */
    private static final int FORECAST_DAYS = 7;

    /** Preference keys for the cached forecast answer and place name. */
    private static final String KEY_WEATHER_CACHE = "weather_cache";
    private static final String KEY_WEATHER_PLACE = "weather_place";

    /**
     * Sent as the User-Agent header on every fetchUrl request, to both geocoders and any other
     * caller.
     */
    private static final String USER_AGENT = "GeeLauncher/1.0 launcher.example";

    /** Runs the forecast loads one at a time. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * refreshWeather schedules this with postDelayed and onDetachedFromWindow cancels it. Each
     * refreshWeather call first removes any pending post, so at most one stays queued.
     */
    public final WeatherTask refreshTask = new WeatherTask(this, 0);

    public final HomeActivity activity;
    /**
     * Holds the cached answer, the cached place name and the weather_fetched_at timestamp that
     * refreshWeather reads.
     */
    public final SharedPreferences prefs;

    public final ImageView icon;
    public final TextView temperatureText;
    public final TextView conditionText;
    public final TextView placeText;
    public final TextView rangeText;
    /**
     * Covers the whole frame. It replaces the content column when there is neither a location fix
     * nor a cached answer.
     */
    public final TextView alertText;
    public final LinearLayout forecastRow;

    public WeatherWidget(HomeActivity activity) {
        super(activity);
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("home", Context.MODE_PRIVATE);

        // Keeps LinearLayout's default horizontal orientation, so main (weight 0.42), the divider
        // and forecastRow (weight 0.58) sit side by side. As the frame's child 0, this is the view
        // getChildAt(0) hides and shows.
        LinearLayout column = new LinearLayout(activity);
        column.setGravity(Gravity.CENTER_VERTICAL);
        column.setPadding(floatDpToPx(activity, 36), floatDpToPx(activity, 24),
                floatDpToPx(activity, 28), floatDpToPx(activity, 24));
        addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout main = new LinearLayout(activity);
        main.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(main, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.42f));

        icon = new ImageView(activity);
        main.addView(icon, new LinearLayout.LayoutParams(
                floatDpToPx(activity, 112), floatDpToPx(activity, 112)));

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        temperatureText = createTextView(activity, "", 76, idleTextColor, true);
        conditionText = createTextView(activity, "", 24, idleTextColor, true);
        placeText = createTextView(activity, "", 20, accentColor, false);
        rangeText = createTextView(activity, "", 20, accentColor, false);
        texts.addView(temperatureText);
        // Only the three smaller lines get end ellipsis and a 6 dp top gap; the temperature line
        // gets neither.
        for (TextView view : new TextView[]{conditionText, placeText, rangeText}) {
            view.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = floatDpToPx(activity, 6);
            texts.addView(view, lp);
        }
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textsLp.leftMargin = floatDpToPx(activity, 22);
        main.addView(texts, textsLp);

        View divider = new View(activity);
        // Alpha 0x26 (38 of 255) makes the divider white at about 15% opacity.
        divider.setBackgroundColor(0x26FFFFFF);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(floatDpToPx(activity, 2), LinearLayout.LayoutParams.MATCH_PARENT);
        dividerLp.setMargins(floatDpToPx(activity, 12), floatDpToPx(activity, 10),
                floatDpToPx(activity, 18), floatDpToPx(activity, 10));
        column.addView(divider, dividerLp);

        forecastRow = new LinearLayout(activity);
        forecastRow.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(forecastRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.58f));

        // Added after the column, so it draws above it in the frame. It starts GONE.
        alertText = createTextView(activity, "", 24, accentColor, false);
        alertText.setGravity(Gravity.CENTER);
        alertText.setSingleLine(false);
        alertText.setVisibility(GONE);
        addView(alertText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Draws the cache at once, so the card is not blank while a refresh runs. A null cache
        // makes showWeather only reset the colours.
        showWeather(prefs.getString(KEY_WEATHER_CACHE, null),
                prefs.getString(KEY_WEATHER_PLACE, ""));
        refreshWeather();
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    public final void refreshWeather() {
        removeCallbacks(refreshTask);
        long now = System.currentTimeMillis();
        // A missing timestamp defaults to 0, which makes age huge, so the cache counts as stale.
        long age = now - prefs.getLong("weather_fetched_at", 0);
        // With a fresh cache it waits only for the rest of the interval, and skips the location
        // lookup. For example, an age of 10 minutes gives a post in 20 minutes.
        if (prefs.getString(KEY_WEATHER_CACHE, null) != null && age < REFRESH_INTERVAL) {
            postDelayed(refreshTask, REFRESH_INTERVAL - age);
            return;
        }

        Location location = null;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager =
                    activity.getSystemService(LocationManager.class);
            // Take the newest last-known fix of all enabled providers.
            try {
                for (String provider : locationManager.getProviders(true)) {
                    Location candidate = locationManager.getLastKnownLocation(provider);
                    if (candidate != null
                            && (location == null || candidate.getTime() > location.getTime())) {
                        location = candidate;
                    }
                }
            } catch (SecurityException ignored) {
                // A SecurityException discards any fix found earlier in the loop, so this pass
                // goes to the no-location branch.
                location = null;
            }
        } else {
            // The permission request is not awaited. This pass goes on with no location and lands
            // in the two-minute retry below.
            activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        if (location == null) {
            // The alert hides the content only when nothing is cached. With a cache the old
            // forecast stays visible.
            if (prefs.getString(KEY_WEATHER_CACHE, null) == null) {
                alertText.setText("Нет геолокации: погода появится,"
                        + " когда машина определит место");
                alertText.setVisibility(VISIBLE);
                getChildAt(0).setVisibility(INVISIBLE);
            }
            // No fix yet; ask again in two minutes.
            postDelayed(refreshTask, 2 * 60_000L);
            return;
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // Only the coordinates and this widget go to the fetch task; the network work runs on the
        // shared executor.
        executor.execute(new WeatherFetchTask(this, latitude, longitude));
    }

    public final void showWeather(String body, String placeName) {
        // Colours are reset on every call, even when body is null and nothing else changes.
        temperatureText.setTextColor(idleTextColor);
        conditionText.setTextColor(idleTextColor);
        placeText.setTextColor(accentColor);
        rangeText.setTextColor(accentColor);
        alertText.setTextColor(accentColor);
        if (body == null) {
            return;
        }
        try {
            JSONArray series = new JSONObject(body).getJSONObject("properties")
                    .getJSONArray("timeseries");
            SimpleDateFormat isoParser =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            isoParser.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat localDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

            JSONObject current = null;
            Calendar calendar = Calendar.getInstance();
            // LinkedHashMap keeps dates in timeseries order, so the first card is the earliest
            // kept date.
            Map<String, PlaceConfig> days = new LinkedHashMap<>();
            long now = System.currentTimeMillis();
            // Seeds of 100 and -100 are replaced by the first reading inside the next 24 hours. If
            // no reading falls in that window, they stay as they are.
            double todayMin = 100;
            double todayMax = -100;
            for (int i = 0; i < series.length(); i++) {
                JSONObject entry = series.getJSONObject(i);
                Date time = isoParser.parse(entry.getString("time"));
                JSONObject data = entry.getJSONObject("data");
                // Skip entries that started more than an hour ago.
                if (time.getTime() + 60 * 60_000L < now) {
                    continue;
                }
                // The first entry not skipped becomes the current reading. With now at 14:20, an
                // entry at 13:30 is kept, since 13:30 plus an hour is 14:30.
                if (current == null) {
                    current = data;
                }
                double temperature = data.getJSONObject("instant").getJSONObject("details")
                        .getDouble("air_temperature");
                // Only entries that start before now plus 24 hours count toward the range text.
                if (time.getTime() < now + 24 * 60 * 60_000L) {
                    todayMax = Math.max(todayMax, temperature);
                    todayMin = Math.min(todayMin, temperature);
                }
                // localDate has no time zone set, so it uses the device's default zone. Entries
                // are grouped by local calendar date, not by UTC date.
                String date = localDate.format(time);
                PlaceConfig day = days.get(date);
                if (day == null) {
                    // Meeting an eighth new date ends the loop. Later entries, even ones for dates
                    // already kept, are not read.
                    if (days.size() == FORECAST_DAYS) {
                        break;
                    }
                    day = new PlaceConfig(date);
                    days.put(date, day);
                }
                day.minValue = Math.max(day.minValue, temperature);
                day.maxValue = Math.min(day.maxValue, temperature);
                // Prefer the symbol closest to noon.
                calendar.setTime(time);
                // Hour distance from noon in local time: 09:00 and 15:00 both give 3. The strict
                // less-than keeps the earlier of two equally close symbols.
                int distance = Math.abs(calendar.get(Calendar.HOUR_OF_DAY) - 12);
                String symbol = symbolCode(data);
                if (symbol != null && distance < day.limit) {
                    day.label = symbol;
                    day.limit = distance;
                }
            }
            // With no usable entry or date, the previous display and alert state are left as they
            // were.
            if (current == null || days.isEmpty()) {
                return;
            }

            String symbol = symbolCode(current);
            temperatureText.setText(formatTemperature(current.getJSONObject("instant")
                    .getJSONObject("details").getDouble("air_temperature")));
            applyWeatherIcon(icon, symbol);
            conditionText.setText(describeWeather(symbol));
            placeText.setText(placeName);
            // A null or empty name hides the place line rather than leaving a blank row.
            placeText.setVisibility(placeName != null && !placeName.isEmpty()
                    ? VISIBLE : GONE);
            rangeText.setText(
                    "За сутки от " + formatTemperature(todayMin) + " до "
                            + formatTemperature(todayMax));

            forecastRow.removeAllViews();
            // EE in the Russian locale gives a short weekday name, and capitalize then uppercases
            // its first letter and drops dots.
            SimpleDateFormat weekday = new SimpleDateFormat("EE", new Locale("ru"));
            boolean first = true;
            for (PlaceConfig day : days.values()) {
                // The first bucket always gets the fixed today caption and the today styling,
                // whatever its weekday.
                forecastRow.addView(createDayCard(first ? "Сегодня"
                        : capitalize(weekday.format(localDate.parse(day.id))),
                        day.label, day.minValue, day.maxValue, first),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                first = false;
            }
            alertText.setVisibility(GONE);
            // After a successful parse, the alert is hidden and the column shown again, undoing
            // the no-location branch.
            getChildAt(0).setVisibility(VISIBLE);
        } catch (JSONException | ParseException ex) {
            // Failures are only logged. Views updated before the failing step keep their new
            // values, so a parse error after removeAllViews can leave the row empty.
            Log.w(TAG, "Bad weather answer", ex);
        }
    }

    /**
     * Turns coordinates into a place name: BigDataCloud first, Nominatim when
     * that gives none.
     */
    public static String lookupPlaceName(double latitude, double longitude) {
        // Each source's fields are tried in order and the first non-empty one wins. For example,
        // an empty city with a set locality returns the locality.
        try {
            // Locale.ROOT keeps a dot as the decimal separator, so 55.75123 goes into the query as
            // 55.7512 on any device locale.
            JSONObject place = new JSONObject(fetchUrl(String.format(Locale.ROOT,
                    GEOCODE, latitude, longitude)));
            for (String field : new String[]{"city", "locality", "principalSubdivision"}) {
                String name = place.optString(field, "");
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (IOException | JSONException ex) {
            Log.w(TAG, "BigDataCloud gave no place, trying Nominatim", ex);
        }
        // Reached when the first service throws or leaves all three fields empty.
        try {
            JSONObject place = new JSONObject(fetchUrl(String.format(Locale.ROOT,
                    GEOCODE_BACKUP, latitude, longitude)));
            JSONObject address = place.optJSONObject("address");
            if (address != null) {
                for (String field : new String[]{"city", "town", "village", "county", "state"}) {
                    String name = address.optString(field, "");
                    if (!name.isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            Log.w(TAG, "No place name for the weather", ex);
        }
        // Null when both services fail or name nothing; the fields tried stop at state level.
        return null;
    }

    /** Reads the whole answer of a GET request as UTF-8 text. */
    public static String fetchUrl(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connect and read each time out after 10 s. An HTTP error status makes getInputStream
        // throw IOException to the caller.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try (InputStream stream = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            for (int read; (read = stream.read(block)) > 0; ) {
                body.write(block, 0, read);
            }
            // Bytes are decoded only after the whole body is collected, so multi-byte UTF-8
            // characters split across 8 KB blocks stay whole.
            return body.toString("UTF-8");
        } finally {
            // Runs in finally, so the connection is released even when reading throws.
            connection.disconnect();
        }
    }

    /**
     * Builds one forecast column: caption, 46 dp icon, then a large idleTextColor temperature over
     * a smaller accentColor one. The today flag gives the caption idleTextColor and passes true as
     * createTextView's last argument.
     */
    public final LinearLayout createDayCard(String day, String symbol, double min, double max,
            boolean today) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(createTextView(activity, day, 18, today ? idleTextColor : accentColor,
                today));
        ImageView icon = new ImageView(activity);
        applyWeatherIcon(icon, symbol);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                floatDpToPx(activity, 46), floatDpToPx(activity, 46));
        iconLp.topMargin = floatDpToPx(activity, 12);
        card.addView(icon, iconLp);
        LinearLayout.LayoutParams maxLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        maxLp.topMargin = floatDpToPx(activity, 12);
        card.addView(createTextView(activity, formatTemperature(min), 24, idleTextColor, true),
                maxLp);
        LinearLayout.LayoutParams minLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        minLp.topMargin = floatDpToPx(activity, 4);
        card.addView(createTextView(activity, formatTemperature(max), 20, accentColor, false),
                minLp);
        // Gives accessibility services the caption, condition and both temperatures in one string.
        card.setContentDescription(day + ": " + describeWeather(symbol) + ", "
                + formatTemperature(min) + ", ночью " + formatTemperature(max));
        return card;
    }

    public static void applyWeatherIcon(ImageView view, String symbol) {
        // A missing symbol is drawn as cloudy.
        if (symbol == null) {
            symbol = "cloudy";
        }
        // The night flag only affects clear skies; every other picture has one variant.
        boolean night = symbol.endsWith("_night") || symbol.endsWith("_polartwilight");
        boolean clear = symbol.startsWith("clearsky") || symbol.startsWith("fair");

        int drawable;
        // Order matters: a symbol such as heavyrainandthunder matches thunder before rain, and
        // sleet symbols match the snow branch before rain is tested.
        if (symbol.contains("thunder")) {
            drawable = R.drawable.ic_wx_storm;
        } else if (symbol.contains("snow") || symbol.contains("sleet")) {
            drawable = R.drawable.ic_wx_snow;
        } else if (symbol.contains("rain")) {
            drawable = R.drawable.ic_wx_rain;
        } else if (symbol.startsWith("fog")) {
            drawable = R.drawable.ic_wx_fog;
        } else if (symbol.startsWith("partlycloudy")) {
            drawable = R.drawable.ic_wx_partly;
        } else if (clear) {
            drawable = night ? R.drawable.ic_wx_clear_night : R.drawable.ic_wx_clear_day;
        } else {
            // cloudy, overcast, and the symbols we have no picture for.
            drawable = R.drawable.ic_wx_cloud;
        }
        view.setImageResource(drawable);
        // A clear daytime sky gets a warm yellow tint.
        view.setColorFilter(clear && !night ? 0xFFFFC94D : idleTextColor);
    }

    /** A symbol name the way a weather app shows it, in Russian. */
    public static String describeWeather(String symbol) {
        // Checks run from most to least specific. Null or unknown symbols give an empty caption.
        if (symbol == null) return "";
        if (symbol.contains("thunder")) return "Гроза";
        if (symbol.contains("sleet")) return "Мокрый снег";
        if (symbol.contains("snow")) {
            return symbol.contains("showers") ? "Снегопад" : "Снег";
        }
        if (symbol.contains("rain")) {
            // Showers win over light or heavy, so lightrainshowers_day gets the showers caption.
            if (symbol.contains("showers")) return "Ливень";
            if (symbol.startsWith("light")) return "Небольшой дождь";
            if (symbol.startsWith("heavy")) return "Сильный дождь";
            return "Дождь";
        }
        if (symbol.startsWith("fog")) return "Туман";
        if (symbol.startsWith("partlycloudy")) return "Переменная облачность";
        if (symbol.startsWith("cloudy")) return "Пасмурно";
        if (symbol.startsWith("fair")) return "Малооблачно";
        if (symbol.startsWith("clearsky")) return "Ясно";
        return "";
    }

    public static String symbolCode(JSONObject data) {
        // Prefers the shortest period: next_1_hours, then next_6_hours, then next_12_hours.
        // Returns null when none has a summary symbol_code, which callers turn into the cloudy
        // icon and an empty caption.
        for (String key : new String[]{"next_1_hours", "next_6_hours", "next_12_hours"}) {
            JSONObject block = data.optJSONObject(key);
            JSONObject summary = block == null ? null : block.optJSONObject("summary");
            if (summary != null && summary.has("symbol_code")) {
                return summary.optString("symbol_code");
            }
        }
        return null;
    }

    /** Rounded degrees with an explicit sign and a typographic minus. */
    public static String formatTemperature(double value) {
        // Rounds before picking the sign, so -0.4 gives 0 with no sign, and -0.6 gives U+2212
        // followed by 1.
        long degrees = Math.round(value);
        String sign = degrees > 0 ? "+" : (degrees < 0 ? "\u2212" : "");
        return sign + Math.abs(degrees) + "°";
    }

    public static String capitalize(String text) {
        // Only the first character is uppercased. Every dot after it is removed, and an empty
        // string comes back unchanged.
        return text.isEmpty() ? text
                : Character.toUpperCase(text.charAt(0)) + text.substring(1).replace(".", "");
    }
}
