/*
 * Builds and restyles the home screen's clock, connectivity and volume widget views in code. Each
 * view is sized from a ViewportState's width, height and index, and reads per-widget settings from
 * the "home" SharedPreferences. createClockView assembles the tree that applyClockStyle later
 * walks by child position, so the two must keep the same layout. Both populate methods clear their
 * container and rebuild every tile on each call, attaching ConnectivityClickListener or
 * VolumeOrPrefClickListener to the tiles. suffixKey picks the preference key for each widget
 * index, and getWifiSsid and setHotspotEnabled back the connectivity tiles.
 */
package app.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.DateFormatSymbols;
import java.util.concurrent.Executor;

public abstract class WidgetLayouts {

    /**
     * Each row is a {raise, lower} icon pair. populateVolume picks a row from the clamped
     * volume_icons preference, so a stored 5 selects the last row and a stored -1 selects the
     * first.
     */
    public static final int[][] ICON_PAIRS = {
            {R.drawable.ic_volume_up, R.drawable.ic_volume_down},
            {R.drawable.ic_plus, R.drawable.ic_minus},
            {R.drawable.ic_chevron_up, R.drawable.ic_chevron_down}
    };

    public static final int COLOR_LIGHT = Color.rgb(250, 252, 255);
    public static final int COLOR_MUTED = Color.rgb(188, 204, 224);
    /**
     * Fill for enabled connectivity tiles and for the volume mute button while the stream is
     * muted.
     */
    public static final int COLOR_ACCENT = Color.rgb(91, 61, 240);
    /**
     * Alpha 204 of 255 makes this dark grey about 80% opaque; it is the rounded background of
     * climate-style connectivity widgets.
     */
    public static final int COLOR_SCRIM = Color.argb(204, 38, 38, 38);


    /**
     * Child order is a contract: root child 0 is the row holding the hour clock then the am/pm
     * clock, and root child 1 is the date. applyClockStyle casts children by these positions and
     * overwrites the formats set here.
     */
    public static LinearLayout createClockView(Activity activity, ViewportState state) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);

        TextClock hour = new TextClock(activity);
        hour.setFormat24Hour("HH:mm");
        hour.setFormat12Hour("h:mm");
        hour.setTextColor(COLOR_LIGHT);
        hour.setGravity(Gravity.CENTER);
        row.addView(hour);

        TextClock amPm = new TextClock(activity);
        amPm.setFormat24Hour("a");
        amPm.setFormat12Hour("a");
        amPm.setTextColor(COLOR_MUTED);
        LinearLayout.LayoutParams amPmParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // This 6 dp gap is the same 6 dp that measureClockWidth adds, so the fit check accounts
        // for it.
        amPmParams.leftMargin = SplitScreenUtils.dpToPx(activity, 6);
        row.addView(amPm, amPmParams);
        root.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextClock date = new TextClock(activity);
        date.setFormat24Hour("EEE, d MMM, yyyy");
        date.setFormat12Hour("EEE, d MMM, yyyy");
        date.setTextSize(18);
        date.setTextColor(COLOR_MUTED);
        date.setGravity(Gravity.CENTER);
        root.addView(date, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Styling right away gives the first layout pass the final sizes, formats and
        // visibilities.
        applyClockStyle(activity, root, state);
        return root;
    }

    /**
     * Expects the exact tree from createClockView. It mutates state.offset on first use and reads
     * the clock_format, clock_font, clock_weight and clock_date preferences for state.index.
     */
    public static void applyClockStyle(Context context, View root, ViewportState state) {
        LinearLayout clock = (LinearLayout) root;
        LinearLayout row = (LinearLayout) clock.getChildAt(0);
        boolean tall = state.height >= 192;

        // Zero means no size has been cached yet. The size is computed once and kept in state.
        // Example: width 300 and height 200 (tall) give base round(200/2.2)=91, so offset =
        // max(28, min(60, 91)) = 60.
        if (state.offset == 0) {
            int base = Math.round(state.height / (tall ? 2.2f : 1.3f));
            state.offset = Math.max(28, Math.min(state.width / 5, base));
        }
        // The cached offset caps the font, while a smaller height can still lower it. Continuing
        // the example, min(60, max(28, 91)) = 60, so the am/pm clock gets max(16, 15) = 16 and the
        // date gets max(18, 12) = 18.
        int fontSize = Math.min(state.offset, Math.max(28, Math.round(state.height / (tall ? 2.2f : 1.3f))));
        ((TextClock) row.getChildAt(0)).setTextSize(fontSize);
        if (row.getChildCount() > 1) {
            ((TextClock) row.getChildAt(1)).setTextSize(Math.max(16, fontSize / 4));
        }
        TextClock date = (TextClock) clock.getChildAt(1);
        date.setTextSize(Math.max(18, fontSize / 5));

        SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        int index = state.index;
        // Format 0 follows the system setting. Format 1 sets both patterns to HH:mm, forcing
        // 24-hour time, and format 2 sets both to h:mm, forcing 12-hour time.
        int format = prefs.getInt(suffixKey(index, "clock_format"), 0);
        TextClock hour = (TextClock) row.getChildAt(0);
        hour.setFormat24Hour(format == 2 ? "h:mm" : "HH:mm");
        hour.setFormat12Hour(format == 1 ? "HH:mm" : "h:mm");
        if (row.getChildCount() > 1) {
            // && binds tighter than ||, so am/pm shows for forced 12-hour time, or in
            // follow-system mode when the device is not on 24-hour time.
            boolean showAmPm = format == 2 || format == 0 && !DateFormat.is24HourFormat(context);
            row.getChildAt(1).setVisibility(showAmPm ? View.VISIBLE : View.GONE);
        }
        String[] families = {"sans-serif", "serif", "monospace"};
        // Both indexes are clamped, so out-of-range stored values fall back to the nearest valid
        // font or weight.
        int family = Math.max(0, Math.min(families.length - 1, prefs.getInt(suffixKey(index, "clock_font"), 0)));
        int weight = Math.max(0, Math.min(2, prefs.getInt(suffixKey(index, "clock_weight"), 0)));
        // From API 28, weights 0/1/2 map to 300/400/700 through GraphicsUtils.withWeight. Older
        // versions can only make light text for sans-serif, through the sans-serif-light family,
        // and bold through the style flag. On those versions, light serif or monospace renders at
        // normal weight.
        Typeface timeTypeface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? GraphicsUtils.withWeight(Typeface.create(families[family], Typeface.NORMAL),
                weight == 0 ? 300 : weight == 1 ? 400 : 700)
                : Typeface.create(weight == 0 && family == 0 ? "sans-serif-light" : families[family],
                weight == 2 ? Typeface.BOLD : Typeface.NORMAL);
        hour.setTypeface(timeTypeface);
        ((TextClock) row.getChildAt(1)).setTypeface(timeTypeface);
        date.setTypeface(timeTypeface);

        // A short widget hides the date even when the preference is on.
        boolean showDate = tall && prefs.getBoolean(suffixKey(index, "clock_date"), true);
        date.setVisibility(showDate ? View.VISIBLE : View.GONE);

        TextClock amPm = (TextClock) row.getChildAt(1);
        int horizontalPadding = 16;
        // The 16 dp allowance is taken off in dp before converting to px. The max(1, …) keeps the
        // limit positive for very narrow widgets.
        float maxWidth = SplitScreenUtils.dpToPx(context, Math.max(1, state.width - horizontalPadding));
        // This must run after the sizes, typeface and am/pm visibility above are set, because the
        // measurement reads the live paints and skips a hidden am/pm.
        float requiredWidth = measureClockWidth(context, hour, amPm);
        // Hour and am/pm shrink by the same factor and the date is left alone. For example, a 400
        // px requirement against 320 px available scales both by 0.8.
        if (requiredWidth > maxWidth) {
            float scale = maxWidth / requiredWidth;
            hour.setTextSize(TypedValue.COMPLEX_UNIT_PX, hour.getTextSize() * scale);
            amPm.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPm.getTextSize() * scale);
        }
    }

    /**
     * Returns a worst-case width in px rather than measuring the current time. The variable
     * hourHeight holds the widest single digit's width, counted four times plus a colon. When
     * am/pm is visible, it adds the widest locale am/pm string and the 6 dp row margin.
     */
    public static float measureClockWidth(Context context, TextClock hour, TextClock amPm) {
        float hourHeight = 0;
        for (int i = 0; i <= 9; i++) {
            hourHeight = Math.max(hourHeight, hour.getPaint().measureText(Integer.toString(i)));
        }
        float width = hourHeight * 4 + hour.getPaint().measureText(":");
        if (amPm.getVisibility() != View.VISIBLE) return width;
        float amPmWidth = 0;
        for (String value : new DateFormatSymbols().getAmPmStrings()) {
            amPmWidth = Math.max(amPmWidth, amPm.getPaint().measureText(value));
        }
        return SplitScreenUtils.dpToPx(context, 6) + amPmWidth + width;
    }

    /**
     * Rebuilds the tiles in fixed order: Wi-Fi, Bluetooth, then hotspot. Sizes are worked in dp
     * and converted at each use. Every tile reflects radio state as it was at build time.
     */
    public static void populateConnectivity(Context context, View root, ViewportState state) {
        LinearLayout container = (LinearLayout) root;
        container.removeAllViews();
        SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        int index = state.index;

        // Wi-Fi and Bluetooth default on and hotspot defaults off. A disabled preference leaves
        // the manager null, which both drops the tile and lowers tileCount.
        WifiManager wifiManager = prefs.getBoolean(suffixKey(index, "connectivity_wifi"), true)
                ? context.getApplicationContext().getSystemService(WifiManager.class)
                : null;
        BluetoothAdapter bluetoothAdapter = prefs.getBoolean(suffixKey(index, "connectivity_bluetooth"), true)
                ? BluetoothAdapter.getDefaultAdapter()
                : null;
        boolean showHotspot = prefs.getBoolean(suffixKey(index, "connectivity_hotspot"), false);
        int tileCount = (wifiManager != null ? 1 : 0) + (bluetoothAdapter != null ? 1 : 0)
                + (showHotspot ? 1 : 0);
        // With no tiles, the container stays empty but keeps the background and padding from any
        // earlier call.
        if (tileCount == 0) return;

        // Mode 0 shows icons only, mode 1 adds on/off status text, and mode 2 also names the
        // connected network or device.
        int mode = prefs.getInt(suffixKey(index, "connectivity_style"), 1);
        boolean climate = prefs.getBoolean(suffixKey(index, "connectivity_climate"), false);
        boolean showBars = climate && prefs.getBoolean(suffixKey(index, "connectivity_bars"), true);
        int containerWidth = state.width;
        int containerHeight = state.height;
        // For HomeActivity, the platform's default widget padding, given in px, is divided by
        // density and subtracted, so the remaining space is in dp like state.
        if (context instanceof HomeActivity) {
            Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(context,
                    new ComponentName(context, HomeActivity.class), null);
            float density = context.getResources().getDisplayMetrics().density;
            containerWidth -= Math.round((padding.left + padding.right) / density);
            containerHeight -= Math.round((padding.top + padding.bottom) / density);
        }
        // Example in climate style: 300×120 dp gives unit 120, inset min(19, 15)=15, gap min(13,
        // 10)=10, and container padding 15 - 5 = 10 dp.
        int unit = Math.min(containerWidth, containerHeight);
        int containerInset = climate ? Math.min(19, unit / 8) : 0;
        int gap = climate ? Math.min(13, unit / 12) : 0;
        int containerPadding = SplitScreenUtils.dpToPx(context, climate ? containerInset - gap / 2 : 0);

        container.setBackground(climate ? SplitScreenUtils.createRoundedDrawable(COLOR_SCRIM,
                SplitScreenUtils.dpToPx(context, 24)) : null);
        container.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        boolean horizontal = containerWidth >= containerHeight;
        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // The gap is added back because each tile later takes gap/2 margin on every side.
        // Continuing the example, innerWidth = 280 and innerHeight = 100. Three horizontal tiles
        // get width 280/3 - 10 = 83 and height 90, so tileSize is 83 and iconSize is 83*44/86 =
        // 42.
        int innerWidth = containerWidth - containerInset * 2 + gap;
        int innerHeight = containerHeight - containerInset * 2 + gap;
        int tileWidth = horizontal ? innerWidth / tileCount - gap : innerWidth - gap;
        int tileHeight = horizontal ? innerHeight - gap : innerHeight / tileCount - gap;
        int tileSize = Math.max(1, Math.min(tileWidth, tileHeight));
        int iconSize = Math.max(16, climate ? tileSize * 44 / 86 : Math.min(48, tileSize * 2 / 5));
        int rowPadding = Math.max(10, Math.min(32, (tileHeight - iconSize) / 2));
        // Wide layout needs a tile of at least 3:2 and 80 dp left for text after padding, icon and
        // 22 dp. In the example, 166 < 270, so a nonzero mode falls to wrapped and the icon drops
        // to 42*82/100 = 34 dp.
        boolean wide = mode != 0 && tileWidth * 2 >= tileHeight * 3 && tileWidth - rowPadding - iconSize - 22 >= 80;
        boolean wrapped = mode != 0 && !wide;
        if (!wide) {
            iconSize = climate
                    ? Math.max(16, tileSize * 44 / 86 * (wrapped ? 82 : 100) / 100)
                    : Math.max(16, Math.min(48, wrapped ? tileSize / 3 : tileSize * 2 / 5));
        }

        for (int tile = 0; tile < 3; tile++) {
            boolean tileWifi = tile == 0;
            boolean tileHotspot = tile == 2;
            // Skips tiles whose source is off: Wi-Fi without a manager, hotspot without its
            // preference, or Bluetooth without an adapter.
            if (tileWifi ? wifiManager == null : !(tileHotspot ? showHotspot : bluetoothAdapter != null)) continue;
            boolean enabled;
            boolean disabled;
            boolean updating;
            if (tileWifi) {
                int wifiState = wifiManager.getWifiState();
                enabled = wifiState == WifiManager.WIFI_STATE_ENABLED;
                disabled = wifiState == WifiManager.WIFI_STATE_DISABLED;
                updating = wifiState == WifiManager.WIFI_STATE_ENABLING;
            } else if (tileHotspot) {
                // Registering a null receiver only returns the last sticky broadcast for this
                // action, without keeping a registration. Null means no state has been broadcast
                // yet.
                Intent hotspotIntent = context.registerReceiver(null,
                        new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
                int hotspotState = hotspotIntent == null ? 0
                        : hotspotIntent.getIntExtra("wifi_state", 0);
                // Access point states: 10 disabling, 12 enabling, 13 enabled
                enabled = hotspotState == 13;
                updating = hotspotState == 12;
                // Any state other than 10, 12 or 13, including the 0 used when no broadcast
                // exists, counts as disabled. Only 10 leaves all three flags false.
                disabled = !enabled && !updating && hotspotState != 10;
            } else {
                int bluetoothState = bluetoothAdapter.getState();
                updating = bluetoothState == BluetoothAdapter.STATE_TURNING_ON;
                disabled = bluetoothState == BluetoothAdapter.STATE_OFF;
                enabled = bluetoothState == BluetoothAdapter.STATE_ON;
            }
            String title = tileWifi ? "Wi-Fi" : tileHotspot ? "Точка доступа" : "Bluetooth";
            String status;
            // Disabled is checked first. A radio that is neither disabled nor enabled shows a
            // transitional status: turning on if updating, otherwise turning off.
            if (disabled) {
                status = "Выкл";
            } else if (enabled) {
                if (mode == 2 && !tileHotspot) {
                    if (tileWifi) {
                        status = getWifiSsid(wifiManager);
                    } else {
                        status = "Не подключено";
                        // Shows the first bonded device whose reflective isConnected call returns
                        // true, falling back to its address when it has no name. If reflection
                        // fails, the loop stops and the tile shows the plain on status.
                        for (BluetoothDevice bonded : bluetoothAdapter.getBondedDevices()) {
                            try {
                                boolean connected = (boolean) BluetoothDevice.class
                                        .getMethod("isConnected").invoke(bonded);
                                if (connected) {
                                    status = bonded.getName() != null ? bonded.getName() : bonded.getAddress();
                                    break;
                                }
                            } catch (ReflectiveOperationException ignored) {
                                status = "Вкл";
                                break;
                            }
                        }
                    }
                } else {
                    status = "Вкл";
                }
            } else {
                status = updating ? "Включается…" : "Выключается…";
            }

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(wrapped ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            content.setGravity(wide ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            content.setPadding(SplitScreenUtils.dpToPx(context, wide ? rowPadding : 10), 0,
                    SplitScreenUtils.dpToPx(context, 10), 0);
            // In climate style the corner radius grows with the tile; 83 dp gives 24*83/100 = 19
            // dp.
            int tileRadius = SplitScreenUtils.dpToPx(context, climate ? 24 * tileSize / 100 : 24);
            int tileColor = enabled ? COLOR_ACCENT
                    : climate ? SplitScreenUtils.dialogStrokeColor : HomeActivity.darkTileColor;
            int textColor = enabled || !climate ? COLOR_LIGHT : SplitScreenUtils.secondaryTextColor;
            content.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(40, 255, 255, 255)),
                    SplitScreenUtils.createRoundedDrawable(tileColor, tileRadius),
                    SplitScreenUtils.createRoundedDrawable(Color.WHITE, tileRadius)));
            content.setContentDescription(title + ": " + status);
            // The listener receives the state flags captured here, so a click acts on the state
            // the tile was drawn with.
            content.setOnClickListener(new ConnectivityClickListener(enabled, disabled, tileHotspot,
                    context, tileWifi, wifiManager, bluetoothAdapter));

            ImageView icon = new ImageView(context);
            icon.setImageResource(tileWifi ? R.drawable.ic_wifi
                    : tileHotspot ? R.drawable.ic_hotspot
                    : R.drawable.ic_bluetooth);
            // Half alpha marks the transitional states.
            icon.setAlpha(enabled || disabled ? 1f : 0.5f);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    SplitScreenUtils.dpToPx(context, iconSize), SplitScreenUtils.dpToPx(context, iconSize));
            if (showBars) {
                LinearLayout wrapper = new LinearLayout(context);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
                wrapper.addView(icon, iconParams);
                // Bar sizes scale from an 86 dp reference tile. At tileSize 83 the bar is 3 dp
                // high, 34 dp wide and 6 dp below the icon, and its height never drops below 2 dp.
                int barHeight = Math.max(SplitScreenUtils.dpToPx(context, 2),
                        SplitScreenUtils.dpToPx(context, 4 * tileSize / 86));
                View bar = new View(context);
                bar.setBackground(SplitScreenUtils.createRoundedDrawable(
                        enabled ? Color.WHITE : Color.argb(56, 255, 255, 255), barHeight / 2f));
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                        SplitScreenUtils.dpToPx(context, 36 * tileSize / 86), barHeight);
                barParams.topMargin = SplitScreenUtils.dpToPx(context, 7 * tileSize / 86);
                wrapper.addView(bar, barParams);
                content.addView(wrapper);
            } else {
                content.addView(icon, iconParams);
            }
            // Wide tiles show title and status beside the icon, wrapped tiles show only the status
            // under it, and mode 0 tiles show only the icon.
            if (wide) {
                LinearLayout text = new LinearLayout(context);
                text.setOrientation(LinearLayout.VERTICAL);
                text.addView(createLabel(context, title, 18, textColor));
                text.addView(createLabel(context, status, 14, enabled ? COLOR_LIGHT : COLOR_MUTED));
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.leftMargin = SplitScreenUtils.dpToPx(context, 12);
                content.addView(text, textParams);
            } else if (wrapped) {
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                statusParams.topMargin = SplitScreenUtils.dpToPx(context, 4);
                content.addView(createLabel(context, status, 14,
                        enabled ? COLOR_LIGHT : COLOR_MUTED), statusParams);
            }
            // A zero length with weight 1 splits the main axis equally among the tiles.
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1f);
            // A gap/2 margin on each side adds up to one full gap between neighbours, matching the
            // gap added back when innerWidth and innerHeight were computed.
            int margin = SplitScreenUtils.dpToPx(context, climate ? gap / 2 : 3);
            parentParams.setMargins(margin, margin, margin, margin);
            container.addView(content, parentParams);
        }
    }

    /**
     * Returns display text rather than a raw SSID. It gives a not-connected message unless the
     * supplicant has completed association, and a generic connected message when the SSID is null
     * or the platform's unknown placeholder.
     */
    public static String getWifiSsid(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) return "Не подключено";
        String ssid = info.getSSID();
        if (ssid == null || "<unknown ssid>".equals(ssid)) return "Подключено";
        // The platform wraps UTF-8 SSIDs in quotes, so "\"Home\"" becomes Home. The length check
        // stops a lone quote character from reaching substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Without the write-settings grant, this opens that settings page for this package and returns
     * without toggling, so the user has to tap again afterwards. Tethering is reached by
     * reflection. Where the TetheringManager class or its methods are absent, as before API 30,
     * the exception is caught and a failure toast is shown.
     */
    public static void setHotspotEnabled(Context context, boolean enable) {
        if (!Settings.System.canWrite(context)) {
            Toast.makeText(context, "Разрешите изменение системных настроек, чтобы переключать точку доступа",
                    Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        try {
            Object manager = context.getSystemService("tethering");
            Class<?> managerClass = Class.forName("android.net.TetheringManager");
            // Tethering type 0 is Wi-Fi
            if (!enable) {
                // Stopping needs no callback, so this branch returns before any proxy is built.
                managerClass.getMethod("stopTethering", int.class).invoke(manager, 0);
                return;
            }
            Class<?> callbackClass = Class.forName("android.net.TetheringManager$StartTetheringCallback");
            // The proxy sends every StartTetheringCallback method call to TetheringHandler.
            // Posting through a main-looper Handler makes those callbacks run on the main thread.
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass}, new TetheringHandler(context));
            Method startTethering = managerClass.getMethod("startTethering", int.class,
                    Executor.class, callbackClass);
            startTethering.invoke(manager, 0,
                    (Executor) (new Handler(Looper.getMainLooper()))::post, callback);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Toast.makeText(context, "Не удалось переключить точку доступа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The size is in sp. Single-line ellipsizing keeps long SSIDs and device names from wrapping
     * inside narrow tiles.
     */
    public static TextView createLabel(Context context, String text, float size, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    /**
     * Rebuilds the lower, mute and raise buttons on each call. Horizontal layouts read left to
     * right as lower, mute, raise; vertical layouts put raise on top.
     */
    public static void populateVolume(Context context, View root, ViewportState state) {
        LinearLayout container = (LinearLayout) root;
        container.removeAllViews();
        SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        boolean horizontal = state.width >= state.height;
        int index = state.index;
        boolean showMute = prefs.getBoolean(suffixKey(index, "volume_mute"), true);
        boolean joined = prefs.getBoolean(suffixKey(index, "volume_joined"), false);
        int[] icons = ICON_PAIRS[Math.max(0, Math.min(ICON_PAIRS.length - 1,
                prefs.getInt(suffixKey(index, "volume_icons"), 0)))];

        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        container.setBackground(joined ? SplitScreenUtils.createRoundedDrawable(HomeActivity.darkTileColor,
                SplitScreenUtils.dpToPx(context, 24)) : null);
        // In joined style the buttons share one rounded background with 4 dp inset, lose their
        // margins, and draw no fill of their own unless muted.
        int padding = joined ? SplitScreenUtils.dpToPx(context, 4) : 0;
        container.setPadding(padding, padding, padding, padding);
        // requestedWidth is the main-axis length and containerWidth the cross-axis one. Example:
        // 180×60 with mute gives min(60, 60)/2 = 30 dp icons; without mute, min(90, 60)/2 is still
        // 30.
        int requestedWidth = horizontal ? state.width : state.height;
        int containerWidth = horizontal ? state.height : state.width;
        int iconSize = Math.max(16, Math.min(64, Math.min(requestedWidth / (showMute ? 3 : 2),
                containerWidth) / 2));
        // AudioManager adjust directions: 1 raise, -1 lower, 101 toggle mute
        int[] buttons = horizontal ? new int[]{-1, 101, 1} : new int[]{1, 101, -1};
        for (int action : buttons) {
            boolean mute = action == 101;
            if (mute && !showMute) continue;
            // Only the mute button queries the music stream. The raise and lower buttons always
            // count as not muted.
            boolean muted = mute && audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            FrameLayout button = new FrameLayout(context);
            // Used as the corner radius of the button fill and ripple mask, slightly tighter in
            // joined style.
            int minSize = joined ? 20 : 24;
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(40, 255, 255, 255)),
                    muted ? SplitScreenUtils.createRoundedDrawable(COLOR_ACCENT,
                            SplitScreenUtils.dpToPx(context, minSize))
                            : joined ? null
                            : SplitScreenUtils.createRoundedDrawable(HomeActivity.darkTileColor,
                            SplitScreenUtils.dpToPx(context, minSize)),
                    SplitScreenUtils.createRoundedDrawable(Color.WHITE,
                            SplitScreenUtils.dpToPx(context, minSize))));
            button.setContentDescription(action == 1 ? "Прибавить громкость"
                    : action == -1 ? "Убавить громкость"
                    : muted ? "Включить звук" : "Выключить звук");
            button.setOnClickListener(new VolumeOrPrefClickListener(audioManager, action, container, context, state));
            ImageView icon = new ImageView(context);
            icon.setImageResource(action == 1 ? icons[0] : action == -1 ? icons[1] : R.drawable.ic_volume_off);
            button.addView(icon, new FrameLayout.LayoutParams(
                    SplitScreenUtils.dpToPx(context, iconSize),
                    SplitScreenUtils.dpToPx(context, iconSize), Gravity.CENTER));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1f);
            int margin = joined ? 0 : SplitScreenUtils.dpToPx(context, 3);
            params.setMargins(margin, margin, margin, margin);
            container.addView(button, params);
        }
    }

    // Indexes above -10 share the plain key; lower ones get their own suffixed key
    public static String suffixKey(int index, String key) {
        // Example: index 3 reads "clock_font", while index -12 reads "clock_font-12".
        return index > -10 ? key : key + index;
    }

}
