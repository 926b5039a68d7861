/*
 * Runs a foreground service that draws its own status bar as an overlay window across the top of
 * the screen. The bar shows the clock, two temperatures, climate states, the current media title
 * and Wi-Fi, Bluetooth and GNSS status, and the service can also add a separate bottom navigation
 * window. onCreate builds the whole view tree and adds it to the WindowManager. It then registers
 * climate, preference, connectivity, GNSS and media-session listeners, and each of these feeds
 * updateClimate, updateConnectivity or updateMediaInfo to redraw its own section. The static
 * helpers sync, restart and showSwitcher read the "home" preferences and the overlay permission to
 * decide whether the service should run, and send it intent actions that toggle the shade and
 * open-apps panels. The view fields exist only after onCreate, and onDestroy undoes every
 * registration and removes both windows.
 */
package com.renverix.atlaslauncher;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.ActionClickListener;
import app.launcher.ActionRunner;
import app.launcher.ClimateController;
import app.launcher.ClimateListener;
import app.launcher.ContextAction;
import app.launcher.DensityActivity;
import app.launcher.DispatchConsumer;
import app.launcher.GnssSatelliteCounter;
import app.launcher.GnssStatusReceiver;
import app.launcher.HomeTask;
import app.launcher.LoadingBarsView;
import app.launcher.LongClickAction;
import app.launcher.OneOsMediaClient;
import app.launcher.OpenAppsPanel;
import app.launcher.PeriodicWorkspaceTask;
import app.launcher.PeriodicProbe;
import app.launcher.PrefsChangeListener;
import app.launcher.SessionsChangedListener;
import app.launcher.SplitScreenUtils;
import app.launcher.ShadePanel;
import app.launcher.StateBackground;
import app.launcher.StatusBarBooleanSupplier;
import app.launcher.StatusBarClickListener;
import app.launcher.StatusBarController;
import app.launcher.StatusBarMediaCallback;
import app.launcher.StatusBarRunnable;
import app.launcher.SwipeDownLayout;

import com.geely.geelauncher.R;

import java.util.List;

/**
 * Started-only service (onBind returns null) that also acts as the ClimateController listener, so
 * climate changes arrive through onSettingsChanged.
 */
public final class GeeStatusBar extends Service implements ClimateListener {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this object, so a
     * newer instance created before an older one is destroyed is not wiped out.
     */
    public static GeeStatusBar instance;

    /**
     * Root of the top overlay window; it also serves as the Handler for posting the internet probe
     * and refresh runnables, so those run only while the view exists.
     */
    public SwipeDownLayout rootLayout;
    public LinearLayout climateRow;
    public TextView outsideTemp;
    public TextView autoCarTemp;
    public ImageView wifiIcon;
    public ImageView bluetoothIcon;
    public ImageView satelliteIcon;
    public TextView satelliteCount;
    public LinearLayout satelliteLayout;
    public LinearLayout outsideTempLayout;
    public LinearLayout mediaLayout;
    public LoadingBarsView visualizerView;
    public TextView mediaTitle, mediaAppName;

    public ClimateController carDataProvider;
    public ShadePanel shadePanel;
    public OpenAppsPanel switcherPanel;
    public StatusBarController homeNavBar;
    public OneOsMediaClient workspaceController;

    public SharedPreferences prefs;
    public WindowManager windowManager;
    /**
     * Main-thread handler shared with the helper classes constructed with this service.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LinearLayout contentView;

    public MediaSessionManager mediaSessionManager;
    public MediaController mediaController;
    /**
     * Component passed to MediaSessionManager; session access works only once this
     * notification-listener style component has been granted access, otherwise the calls throw
     * SecurityException.
     */
    public final ComponentName mediaAccessComponent =
            new ComponentName("com.geely.geelauncher", MediaAccessService.class.getName());
    public final PrefsChangeListener prefsListener = new PrefsChangeListener(this, 0);
    public final StatusBarMediaCallback mediaCallback = new StatusBarMediaCallback(this);
    public final SessionsChangedListener sessionsListener = new SessionsChangedListener(0, this);
    public final GnssStatusReceiver connectivityReceiver = new GnssStatusReceiver(this, 0);
    public Network activeNetwork;
    /**
     * Internet-reachability flag combined with the system's Wi-Fi validation in
     * updateConnectivity; it is reset to true each time a new Wi-Fi network is seen, before the
     * probe runs again.
     */
    public boolean internetChecked = true;
    /**
     * Count of failed probes, reset to zero together with internetChecked when the Wi-Fi network
     * changes.
     */
    public int probeFailures;
    /**
     * Two probe addresses; the array is public and static, so helpers can read it without a
     * service reference.
     */
    public static final String[] PROBE_URLS = {
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://ya.ru/",
    };
    /**
     * Posted on rootLayout whenever a different Wi-Fi network appears; removeCallbacks always runs
     * first so at most one copy stays queued.
     */
    public final PeriodicProbe internetProbeRunnable = new PeriodicProbe(this, 0);
    /**
     * External GNSS satellite count, read by updateConnectivity only while gnssState is non-null;
     * -1 means no count, which shows as empty text.
     */
    public int gnssSatellites = -1;
    /**
     * Locally counted satellites, used only when no external state exists and gnssFixTime is under
     * 5000 ms old; -1 means there is no local source at all, which hides the GNSS block.
     */
    public int gnssFix = -1;
    public long gnssFixTime;
    /**
     * A non-null value marks the external GNSS source as present, and only "CONNECTED" counts as
     * good; gnssStateTime stamps it on the elapsedRealtime clock.
     */
    public String gnssState;
    public long gnssStateTime;
    public final GnssStatusReceiver gnssReceiver = new GnssStatusReceiver(this, 1);
    public final GnssSatelliteCounter gnssCallback = new GnssSatelliteCounter(this);
    /**
     * Posted once on rootLayout at the end of onCreate and removed in onDestroy.
     */
    public final PeriodicProbe refreshRunnable = new PeriodicProbe(this, 1);

    /**
     * Запускает/останавливает строку по настройке и синхронизирует policy_control:
     * immersive.full скрывает системную панель ONE OS, immersive.navigation оставляет её.
     */
    public static void sync(android.content.Context context) {
        // The same "home" preference file and "gee_status_bar" key, defaulting to true, are read
        // by restart and showSwitcher, so all three helpers agree on whether the bar is on.
        SharedPreferences p = context.getSharedPreferences("home", MODE_PRIVATE);
        boolean on = p.getBoolean("gee_status_bar", true) && Settings.canDrawOverlays(context);
        Intent service = new Intent(context, GeeStatusBar.class);
        if (on) {
            // A foreground start obliges onCreate to call startForeground quickly, which it does
            // before building any views.
            context.startForegroundService(service);
        } else {
            context.stopService(service);
        }
        // The host bar is hidden only when the status bar itself runs, so turning the bar off
        // always brings the system bar back even if gee_status_hide_oneos is still true.
        boolean hideHost = on && p.getBoolean("gee_status_hide_oneos", false);
        try {
            String want = hideHost ? "immersive.full=*" : "immersive.navigation=*";
            // Writes policy_control only when the value differs, so repeated sync calls cause no
            // setting churn; without WRITE_SECURE_SETTINGS the write throws and is only logged,
            // while the service start or stop above has already happened.
            if (!want.equals(Settings.Global.getString(context.getContentResolver(), "policy_control"))) {
                Settings.Global.putString(context.getContentResolver(), "policy_control", want);
            }
        } catch (SecurityException e) {
            Log.w("GeeClimate", "No WRITE_SECURE_SETTINGS: adb shell pm grant "
                    + "com.geely.geelauncher android.permission.WRITE_SECURE_SETTINGS");
        }
    }

    /** Если строка включена, останавливает сервис и через 250 мс запускает его снова. */
    public static void restart(android.content.Context context) {
        SharedPreferences p = context.getSharedPreferences("home", MODE_PRIVATE);
        // When the bar is disabled or overlay permission is missing, nothing is stopped or
        // started, so restart never brings up a bar that sync would keep off.
        if (p.getBoolean("gee_status_bar", true) && Settings.canDrawOverlays(context)) {
            context.stopService(new Intent(context, GeeStatusBar.class));
            new Handler(Looper.getMainLooper()).postDelayed(
                    new ContextAction(context, 0), 250);
        }
    }

    public static void showSwitcher(android.content.Context context) {
        SharedPreferences p = context.getSharedPreferences("home", MODE_PRIVATE);
        if (p.getBoolean("gee_status_bar", true) && Settings.canDrawOverlays(context)) {
            // A plain startService with the SWITCHER action: if the service is not yet running,
            // onCreate builds everything first and onStartCommand then toggles the panel from
            // hidden to shown.
            context.startService(new Intent(context, GeeStatusBar.class)
                    .setAction("com.geely.geelauncher.SWITCHER"));
        } else {
            // Without the bar there is no service to host the open-apps panel, so the user only
            // gets a toast.
            Toast.makeText(context, "Открытые приложения работают со строкой GeeLauncher: " +
                    "включите её в настройках", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onSettingsChanged() {
        // Every climate change rebuilds the whole climate row, because updateClimate clears
        // climateRow first.
        updateClimate();
    }

    @Override
    public final void attachBaseContext(android.content.Context base) {
        // Масштабируем сервис на базовый DPI.
        android.content.res.Configuration config =
                new android.content.res.Configuration(base.getResources().getConfiguration());
        // Replacing densityDpi in the base context means every dp conversion and resource lookup
        // in this service uses the base density instead of the display's current one.
        config.densityDpi = DensityActivity.getBaseDensity(base);
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    /** Показывает или убирает нижнюю панель навигации и рабочий поток по настройке. */
    public final void updateOverlay() {
        // Enabling builds the nav window and workspace thread, each at most once; disabling tears
        // both down. Calling it repeatedly with the same setting therefore changes nothing.
        if (StatusBarController.isBarEnabled(prefs)) {
            StatusBarController nav = homeNavBar;
            // The navigation window is built only once while container is null. Disabling removes it
            // and resets container to null, so enabling again builds a new one.
            if (nav.container == null) {
                GeeStatusBar service = nav.statusBar;
                // Called only on the first build of the nav window, not on every updateOverlay.
                StockHomeRedirectService.update(service);
                nav.container = new FrameLayout(service);
                // The same three colors the top bar uses when isDarkTheme is false, fading from
                // bottom to top whatever the theme.
                nav.container.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[] {-871954918, -2147023334, 460314}));
                LinearLayout buttons = new LinearLayout(service);
                buttons.setGravity(Gravity.CENTER_VERTICAL);
                buttons.setPadding(SplitScreenUtils.floatDpToPx(service, 12), 0,
                        SplitScreenUtils.floatDpToPx(service, 12), 0);
                buttons.setBackground(new StateBackground(1, SplitScreenUtils.floatDpToPx(service, 40),
                        SplitScreenUtils.floatDpToPx(service, 1.5f)));
                // The window is 150 raw pixels tall, while the button strip is 150 minus the
                // converted 22 dp and sits at the bottom with a 10 dp bottom margin, leaving clear
                // space above the strip inside the window.
                FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        150 - SplitScreenUtils.floatDpToPx(service, 22),
                        Gravity.BOTTOM);
                buttonsParams.setMargins(SplitScreenUtils.floatDpToPx(service, 10), 0,
                        SplitScreenUtils.floatDpToPx(service, 10), SplitScreenUtils.floatDpToPx(service, 10));
                nav.container.addView(buttons, buttonsParams);
                // ActionRunner indices 0 to 6 each pick a different action inside
                // StatusBarController; changing an index changes what the button does, not only
                // its order.
                nav.addButton(buttons, R.drawable.ic_home, "Домой", new ActionRunner(nav, 0));
                nav.addButton(buttons, R.drawable.ic_back, "Назад", new ActionRunner(nav, 1));
                nav.addButton(buttons, R.drawable.ic_auto_car, "Авто", new ActionRunner(nav, 2));
                nav.addButton(buttons, R.drawable.ic_system_settings, "Настройки", new ActionRunner(nav, 3));
                nav.addButton(buttons, R.drawable.ic_navigator, "Навигатор", new ActionRunner(nav, 4));
                nav.addDivider(buttons);
                // The climate and open-apps buttons reuse the controller's own leftAction and
                // centerAction instead of new runners.
                nav.addButton(buttons, R.drawable.ic_fan, "Климат", nav.leftAction);
                nav.addDivider(buttons);
                nav.addButton(buttons, R.drawable.ic_win_split, "Окна", new ActionRunner(nav, 5));
                nav.addButton(buttons, R.drawable.ic_recents, "Открытые", nav.centerAction);
                nav.addButton(buttons, R.drawable.ic_apps, "Приложения", new ActionRunner(nav, 6));
                // Brightness and volume pass no action and attach their listener to the view
                // addButton returns, using StatusBarClickListener instead of ActionRunner.
                nav.addButton(buttons, R.drawable.ic_brightness, "Яркость", null)
                        .setOnClickListener(new StatusBarClickListener(nav, 0));
                nav.addButton(buttons, R.drawable.ic_volume_up, "Звук", null)
                        .setOnClickListener(new StatusBarClickListener(nav, 1));
                // Like the top bar, a non-focusable application overlay with no layout limits, so
                // it never takes key focus from the app underneath.
                WindowManager.LayoutParams navParams = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 150,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
                navParams.gravity = Gravity.BOTTOM;
                nav.windowManager.addView(nav.container, navParams);
            }
            OneOsMediaClient workspace = workspaceController;
            // A non-null remote means the workspace thread is already running; this guard keeps
            // repeated calls from starting a second HandlerThread.
            if (workspace.remote != null) {
                return;
            }
            // The thread's looper drives a Handler stored as connection, so PeriodicWorkspaceTask
            // runs off the main thread.
            HandlerThread thread = new HandlerThread("workspace");
            workspace.remote = thread;
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            workspace.connection = handler;
            handler.post(new PeriodicWorkspaceTask(workspace, 0));
            return;
        }
        StatusBarController nav = homeNavBar;
        // The popup is hidden before the container is removed and set to null, so a later enable
        // starts from a clean state.
        nav.hidePopup();
        FrameLayout navBar = nav.container;
        if (navBar != null) {
            nav.windowManager.removeView(navBar);
            nav.container = null;
        }
        // Releases the workspace thread and connection that the enabled branch created.
        workspaceController.release();
    }

    /** Иконка климата с индикатором уровня из трёх делений; при нулевом уровне не добавляется. */
    public final void addLevelIndicator(boolean mirrored, int iconRes, int property, int area, int color) {
        // A level of zero or below adds nothing, so an off feature leaves no empty slot in the
        // row.
        int level = carDataProvider.findIndex(property, area);
        if (level <= 0) {
            return;
        }
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        View icon = SplitScreenUtils.createIcon(this, iconRes, 0);
        // A negative X scale flips the icon horizontally, so the same drawable can serve the
        // opposite side.
        if (mirrored) {
            icon.setScaleX(-1.0f);
        }
        item.addView(icon, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(this, 34), SplitScreenUtils.floatDpToPx(this, 34)));
        LinearLayout bars = new LinearLayout(this);
        // Always three bars; bars with index below level take the given color and the rest take
        // accentSoftColor. For example, level 2 colors bars 0 and 1 and leaves bar 2 soft, and
        // level 5 colors all three.
        for (int index = 0; index < 3; index++) {
            View bar = new View(this);
            GradientDrawable barShape = new GradientDrawable();
            barShape.setCornerRadius(SplitScreenUtils.floatDpToPx(this, 2));
            barShape.setColor(index < level ? color : SplitScreenUtils.accentSoftColor);
            bar.setBackground(barShape);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    SplitScreenUtils.floatDpToPx(this, 8), SplitScreenUtils.floatDpToPx(this, 4));
            if (index > 0) {
                barParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 3);
            }
            bars.addView(bar, barParams);
        }
        LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barsParams.topMargin = SplitScreenUtils.floatDpToPx(this, 3);
        item.addView(bars, barsParams);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the first item in the row gets no left margin; this depends on updateClimate
        // clearing the row before adding items.
        itemParams.leftMargin = climateRow.getChildCount() != 0 ? SplitScreenUtils.floatDpToPx(this, 16) : 0;
        climateRow.addView(item, itemParams);
    }

    /** Registers for the media sessions; MediaAccessService calls it again once access is given. */
    public final void watchSessions() {
        try {
            // Fails with SecurityException until media access is granted; updateMediaSession still
            // runs afterwards and, without access, clears the controller and hides the media
            // block.
            mediaSessionManager.addOnActiveSessionsChangedListener(sessionsListener, mediaAccessComponent);
        } catch (SecurityException e) {
            // MediaAccessService ещё не разрешён — сессии недоступны.
        }
        updateMediaSession();
    }

    /** Выбирает играющую сессию (или первую из активных) и подписывается на её изменения. */
    public final void updateMediaSession() {
        StatusBarMediaCallback callback = mediaCallback;
        MediaController playing = null;
        List<MediaController> sessions;
        try {
            // Without access, the old callback is detached and mediaController is set to null, so
            // updateMediaInfo hides the media block rather than showing stale data.
            sessions = mediaSessionManager.getActiveSessions(mediaAccessComponent);
        } catch (SecurityException e) {
            if (mediaController != null) {
                mediaController.unregisterCallback(callback);
            }
            mediaController = null;
            updateMediaInfo();
            return;
        }
        // The first session that is actually playing wins; otherwise the first active session is
        // used, and an empty list leaves playing null.
        for (MediaController candidate : sessions) {
            PlaybackState state = candidate.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                playing = candidate;
                break;
            }
        }
        if (playing == null && !sessions.isEmpty()) {
            playing = sessions.get(0);
        }
        // The old controller's callback is always removed before the new one is registered, even
        // if it is the same session, so one controller never holds two registrations of the
        // callback.
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
        }
        mediaController = playing;
        if (playing != null) {
            playing.registerCallback(callback);
        }
        updateMediaInfo();
    }

    public final void updateClimate() {
        boolean climate = prefs.getBoolean("gee_status_climate", true);
        // Обе температуры обновляются всегда, поэтому без короткого замыкания.
        boolean temps = updateTemperature(outsideTemp, 1051392) | updateTemperature(autoCarTemp, 1051648);
        // The temperature block shows only when the climate setting is on and at least one of the
        // two temperatures is valid; updateTemperature has already hidden each invalid value and
        // its icon.
        outsideTempLayout.setVisibility(climate && temps ? View.VISIBLE : View.GONE);
        // Cleared on every call, even when climate is off, so repeated updates never pile up
        // duplicate icons.
        climateRow.removeAllViews();
        climateRow.setVisibility(climate ? View.VISIBLE : View.GONE);
        if (!climate) {
            return;
        }
        // The AUTO badge needs both properties enabled for their given areas and is added first,
        // so it is the only item that can start the row without a left margin.
        if (carDataProvider.isEnabled(268501248, Integer.MIN_VALUE) && carDataProvider.isEnabled(268501504, 1)) {
            TextView auto = SplitScreenUtils.createTextView(this, "AUTO", 18, SplitScreenUtils.idleTextColor, true);
            auto.setGravity(Gravity.CENTER);
            auto.setPadding(SplitScreenUtils.floatDpToPx(this, 12), 0, SplitScreenUtils.floatDpToPx(this, 12), 0);
            auto.setBackground(new StateBackground(3, SplitScreenUtils.floatDpToPx(this, 16),
                    SplitScreenUtils.floatDpToPx(this, 1)));
            SplitScreenUtils.applyTextTint(auto, true);
            climateRow.addView(auto, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, SplitScreenUtils.floatDpToPx(this, 34)));
        }
        // Indicators are added in this fixed order, which is their order on screen; the mirrored
        // flag is set for the items with areas 4 and 64.
        addLevelIndicator(false, R.drawable.ic_wheel_heat, 269025536, Integer.MIN_VALUE, -30147);
        addLevelIndicator(false, R.drawable.ic_seat_heat, 268763648, 1, -30147);
        addLevelIndicator(false, R.drawable.ic_seat_vent, 268763392, 1, -11549705);
        addLevelIndicator(true, R.drawable.ic_seat_vent, 268763392, 4, -11549705);
        addLevelIndicator(true, R.drawable.ic_seat_heat, 268763648, 4, -30147);
        addLevelIndicator(false, R.drawable.ic_seat_heat, 268763648, 16, -30147);
        addLevelIndicator(true, R.drawable.ic_seat_heat, 268763648, 64, -30147);
        // State icons come after the level indicators and appear only when their property reports
        // enabled.
        addStateIcon(R.drawable.ic_windshield_heat, 269027328);
        addStateIcon(R.drawable.ic_defrost_front, 268698112);
        addStateIcon(R.drawable.ic_defrost_rear, 268698368);
        addStateIcon(R.drawable.ic_snow, 268502016);
    }

    public final void updateConnectivity() {
        boolean links = prefs.getBoolean("gee_status_links", true);
        WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
        // The Wi-Fi icon's visibility follows whether Wi-Fi is switched on, not whether it is
        // connected; a switched-on but unconnected radio shows the off drawable.
        boolean wifiOn = wifi != null && wifi.isWifiEnabled();
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network[] networks = connectivity.getAllNetworks();
        Network wifiNetwork = null;
        boolean validated = false;
        // Each Wi-Fi network overwrites both variables, so the result comes from the last Wi-Fi
        // network in the array, and validated matches that network only.
        for (Network candidate : networks) {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(candidate);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                wifiNetwork = candidate;
            }
        }
        // Новая сеть Wi-Fi — заново проверяем доступ в интернет.
        if (wifiNetwork != null && !wifiNetwork.equals(activeNetwork)) {
            internetChecked = true;
            probeFailures = 0;
            rootLayout.removeCallbacks(internetProbeRunnable);
            rootLayout.post(internetProbeRunnable);
        }
        activeNetwork = wifiNetwork;
        // Online needs both the system's validation and the app's own probe flag; either one being
        // false selects the no-internet drawable and color.
        boolean online = validated && internetChecked;
        wifiIcon.setVisibility(links && wifiOn ? View.VISIBLE : View.GONE);
        wifiIcon.setImageResource(wifiNetwork == null ? R.drawable.ic_wifi_off
                : online ? R.drawable.ic_wifi : R.drawable.ic_wifi_no_internet);
        // The same two color values mean good and bad for the Bluetooth and satellite items below;
        // the Wi-Fi icon also has a third value for connected without internet.
        wifiIcon.setColorFilter(wifiNetwork == null ? -50384 : online ? -13318311 : -20448);
        wifiIcon.setContentDescription(wifiNetwork == null
                ? "Wi\u2011Fi не подключён"
                : online ? "Wi\u2011Fi, интернет есть"
                : "Wi\u2011Fi подключён, интернета нет");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothOn = adapter != null && adapter.isEnabled();
        // Профили 11 и 16 (A2DP sink, HFP client) в состоянии 2 (подключено).
        boolean bluetoothConnected = bluetoothOn && (adapter.getProfileConnectionState(11) == 2
                || adapter.getProfileConnectionState(16) == 2);
        bluetoothIcon.setVisibility(links && bluetoothOn ? View.VISIBLE : View.GONE);
        bluetoothIcon.setColorFilter(bluetoothConnected ? -13318311 : -50384);
        // Внешний источник GNSS имеет приоритет; локальный подсчёт годен 5 секунд.
        long now = SystemClock.elapsedRealtime();
        String state = gnssState;
        boolean external = state != null;
        int local = gnssFix;
        // Example: a local count of 6 stamped at 10000 ms is fresh at 14000 ms (4000 < 5000), so
        // count is 6 and good is true; at 15500 ms it is stale, so count is -1 and the text is
        // empty.
        boolean localFresh = local >= 0 && now - gnssFixTime < 5000L;
        int count;
        if (external) {
            // The external count is shown even when its state is stale or not CONNECTED; only the
            // good color depends on those checks.
            count = gnssSatellites;
        } else if (localFresh) {
            count = local;
        } else {
            count = -1;
        }
        boolean good;
        if (external) {
            // Good needs the literal "CONNECTED", a state under 5000 ms old and at least 4
            // satellites; for example, 3 satellites gives a good-false color even on a fresh
            // connection.
            good = "CONNECTED".equals(state) && now - gnssStateTime < 5000L && gnssSatellites >= 4;
        } else {
            good = localFresh && local >= 4;
        }
        // Visibility uses gnssFix rather than freshness, so once a local count has arrived the
        // block stays visible with empty text and the bad color after it goes stale.
        boolean hasSource = external || gnssFix >= 0;
        satelliteLayout.setVisibility(links && hasSource ? View.VISIBLE : View.GONE);
        satelliteIcon.setColorFilter(good ? -13318311 : -50384);
        satelliteCount.setText(count >= 0 ? String.valueOf(count) : "");
        satelliteCount.setTextColor(good ? -13318311 : -50384);
    }

    public final void updateMediaInfo() {
        MediaController controller = mediaController;
        String title = null;
        MediaMetadata metadata;
        if (controller == null) {
            metadata = null;
        } else {
            metadata = controller.getMetadata();
        }
        if (metadata != null) {
            title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        }
        // Missing metadata, a null or empty title, or the music setting off all hide the block;
        // INVISIBLE rather than GONE keeps its fixed width in the row.
        boolean show = prefs.getBoolean("gee_status_music", true) && title != null && !title.isEmpty();
        mediaLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!show) {
            // Stopping means clearing the animating flag, removing the pending animator and
            // redrawing, the same three steps onDestroy uses.
            visualizerView.animating = false;
            visualizerView.removeCallbacks(visualizerView.animator);
            visualizerView.invalidate();
            return;
        }
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        if (artist != null && !artist.isEmpty()) {
            // With an artist the line becomes "artist — title"; an empty artist leaves the title
            // alone.
            title = artist + " \u2014 " + title;
        }
        // Text is set only when it differs, so repeated callbacks with unchanged metadata leave
        // the view untouched.
        if (!title.contentEquals(mediaTitle.getText())) {
            mediaTitle.setText(title);
        }
        // Reading mediaController again is safe here because show is true only when the controller
        // was non-null.
        String appName = mediaController.getPackageName();
        PackageManager packageManager = getPackageManager();
        // The package name is replaced by the app's label; if the package cannot be found, the raw
        // package name stays.
        try {
            appName = String.valueOf(packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(appName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            // остаётся имя пакета
        }
        mediaAppName.setText(appName);
        PlaybackState playbackState = mediaController.getPlaybackState();
        if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
            // The animator is posted only when it is not already running, so repeated playing
            // callbacks never queue it twice.
            if (!visualizerView.animating) {
                visualizerView.animating = true;
                visualizerView.post(visualizerView.animator);
            }
        } else {
            visualizerView.animating = false;
            visualizerView.removeCallbacks(visualizerView.animator);
            visualizerView.invalidate();
        }
    }

    /** Показывает температуру в допустимом диапазоне; иначе прячет её вместе с иконкой перед ней. */
    public final boolean updateTemperature(TextView view, int property) {
        float value = carDataProvider.getSensorValue(property);
        // Both bounds are exclusive and NaN is rejected. For example, -39.0 and 80.0 are hidden,
        // while 21.6 shows as "22°" through Math.round.
        boolean valid = !Float.isNaN(value) && value > -39.0f && value < 80.0f;
        view.setText(valid ? Math.round(value) + "\u00b0" : "");
        int visibility = valid ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
        LinearLayout parent = (LinearLayout) view.getParent();
        // Assumes the view sits in a LinearLayout directly after its icon, which addStatusItem
        // guarantees by adding the icon and then the value.
        parent.getChildAt(parent.indexOfChild(view) - 1).setVisibility(visibility);
        return valid;
    }

    public final void styleClock(TextClock clock, float size, int color, boolean bold) {
        // The size is in dip, so it scales with the base density set in attachBaseContext.
        clock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        clock.setTextColor(color);
        clock.setTypeface(SplitScreenUtils.getInterTypeface(this, bold ? 700 : 400));
        clock.setIncludeFontPadding(false);
        clock.setSingleLine(true);
    }

    /**
     * Adds an icon and then an empty value text to the row and returns the text; updateTemperature
     * relies on this icon-before-value order to hide the pair together.
     */
    public final TextView addStatusItem(LinearLayout row, int iconRes, int marginDp) {
        ImageView icon = SplitScreenUtils.createIcon(this, iconRes, SplitScreenUtils.accentColor);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(this, 28), SplitScreenUtils.floatDpToPx(this, 28));
        iconParams.leftMargin = SplitScreenUtils.floatDpToPx(this, marginDp);
        row.addView(icon, iconParams);
        TextView value = SplitScreenUtils.createTextView(this, "", 24, SplitScreenUtils.idleTextColor, true);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 6);
        row.addView(value, valueParams);
        return value;
    }

    /** Иконка климата, которая показывается только при включённой функции. */
    public final void addStateIcon(int iconRes, int property) {
        // Uses the same Integer.MIN_VALUE area as the AUTO and wheel-heat checks.
        if (!carDataProvider.isEnabled(property, Integer.MIN_VALUE)) {
            return;
        }
        View icon = SplitScreenUtils.createIcon(this, iconRes, -30147);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same margin rule as addLevelIndicator: 16 dp unless this is the first child of the row.
        iconParams.leftMargin = climateRow.getChildCount() == 0 ? 0 : SplitScreenUtils.floatDpToPx(this, 16);
        climateRow.addView(icon, iconParams);
        // Changes the params object passed to addView, fixing the icon at 34 dp after it is added,
        // the same size as the level-indicator icons.
        icon.getLayoutParams().width = SplitScreenUtils.floatDpToPx(this, 34);
        icon.getLayoutParams().height = SplitScreenUtils.floatDpToPx(this, 34);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        SplitScreenUtils.applyTheme(this);
        android.app.NotificationManager nm =
                getSystemService(android.app.NotificationManager.class);
        nm.createNotificationChannel(new android.app.NotificationChannel(
                "gee_status", "Строка GeeLauncher",
                android.app.NotificationManager.IMPORTANCE_MIN));
        android.app.Notification.Builder note = new android.app.Notification.Builder(this, "gee_status")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Строка GeeLauncher");
        // Made foreground before any view work, as startForegroundService in sync requires.
        startForeground(1, note.build());

        windowManager = getSystemService(WindowManager.class);
        // The same "home" preferences the static helpers read, and the source of every
        // gee_status_* toggle in the update methods.
        prefs = getSharedPreferences("home", MODE_PRIVATE);
        carDataProvider = ClimateController.getInstance(this);
        mediaSessionManager = getSystemService(MediaSessionManager.class);

        // rootLayout receives this service twice, once as context and once as owner.
        rootLayout = new SwipeDownLayout(this, this);
        LinearLayout content = new LinearLayout(this);
        contentView = content;
        content.setGravity(Gravity.CENTER_VERTICAL);
        int horizontalPadding = SplitScreenUtils.floatDpToPx(this, 24);
        content.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        // Подложка строки: светлый или тёмный градиент по теме.
        int[] backingColors = SplitScreenUtils.isDarkTheme
                ? new int[] {-922746881, 1895825407, 16777215}
                : new int[] {-871954918, -2147023334, 460314};
        android.graphics.drawable.GradientDrawable backing =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        backingColors);
        rootLayout.setBackground(backing);
        // The 72 dp content strip is centered vertically inside the root with 10 dp side margins.
        FrameLayout.LayoutParams inset = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                SplitScreenUtils.floatDpToPx(this, 72),
                Gravity.CENTER_VERTICAL);
        inset.leftMargin = inset.rightMargin = SplitScreenUtils.floatDpToPx(this, 10);
        content.setBackground(new StateBackground(
                1, SplitScreenUtils.floatDpToPx(this, 36), SplitScreenUtils.floatDpToPx(this, 1.5f)));
        rootLayout.addView(content, inset);

        // время + дата
        LinearLayout clockBox = new LinearLayout(this);
        clockBox.setGravity(Gravity.CENTER_VERTICAL);
        TextClock clock = new TextClock(this);
        clock.setFormat24Hour("HH:mm");
        clock.setFormat12Hour("h:mm");
        styleClock(clock, 34, SplitScreenUtils.idleTextColor, true);
        clockBox.addView(clock);
        TextClock dateView = new TextClock(this);
        dateView.setFormat24Hour("EE, d MMM");
        dateView.setFormat12Hour("EE, d MMM");
        styleClock(dateView, 22, SplitScreenUtils.accentColor, false);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 14);
        clockBox.addView(dateView, dateParams);
        // Each tappable region gets its own ActionClickListener index: clock 6, temperatures 0,
        // climate 1, media 2, satellites 3, Wi-Fi 4, Bluetooth 5.
        clockBox.setOnClickListener(new ActionClickListener(this, 6));
        content.addView(clockBox);

        outsideTempLayout = new LinearLayout(this);
        outsideTempLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The outside temperature comes first with no margin and the second temperature follows 18
        // dp to its right; both are filled in later by updateTemperature.
        outsideTemp = addStatusItem(outsideTempLayout, R.drawable.ic_outside, 0);
        autoCarTemp = addStatusItem(outsideTempLayout, R.drawable.ic_auto_car, 18);
        outsideTempLayout.setOnClickListener(new ActionClickListener(this, 0));
        LinearLayout.LayoutParams outsideParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outsideParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 26);
        content.addView(outsideTempLayout, outsideParams);

        climateRow = new LinearLayout(this);
        climateRow.setGravity(Gravity.CENTER_VERTICAL);
        climateRow.setOnClickListener(new ActionClickListener(this, 1));
        LinearLayout.LayoutParams climateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        climateParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 22);
        content.addView(climateRow, climateParams);

        // Распорка между климатом и медиа.
        content.addView(new View(this), new LinearLayout.LayoutParams(
                0, 1, 1));

        // медиа
        mediaLayout = new LinearLayout(this);
        mediaLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        visualizerView = new LoadingBarsView(this);
        mediaLayout.addView(visualizerView, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(this, 30), SplitScreenUtils.floatDpToPx(this, 26)));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        mediaAppName = SplitScreenUtils.createTextView(this, "", 15, SplitScreenUtils.accentSoftColor, false);
        mediaTitle = SplitScreenUtils.createTextView(this, "", 24, SplitScreenUtils.idleTextColor, false);
        // Marquee scrolls only while the view is selected, hence setSelected(true); a repeat limit
        // of -1 makes it repeat without end.
        mediaTitle.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        mediaTitle.setMarqueeRepeatLimit(-1);
        mediaTitle.setHorizontalFadingEdgeEnabled(true);
        mediaTitle.setSelected(true);
        textColumn.addView(mediaAppName, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textColumn.addView(mediaTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 14);
        mediaLayout.addView(textColumn, textParams);
        mediaLayout.setOnClickListener(new ActionClickListener(this, 2));
        mediaLayout.setOnLongClickListener(new LongClickAction(0, this));
        // Медиа-блок фиксированной ширины.
        int mediaWidth = SplitScreenUtils.floatDpToPx(this, 520);
        LinearLayout.LayoutParams mediaParams =
                new LinearLayout.LayoutParams(mediaWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mediaParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 16);
        content.addView(mediaLayout, mediaParams);

        // Спутники GNSS, Wi-Fi и Bluetooth — блок фиксированной ширины 190 dp.
        LinearLayout linksGroup = new LinearLayout(this);
        linksGroup.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // The links block is 190 dp wide and aligns its children to the end, so hidden items free
        // space on the left.
        int groupWidth = SplitScreenUtils.floatDpToPx(this, 190);
        content.addView(linksGroup, new LinearLayout.LayoutParams(
                groupWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        wifiIcon = SplitScreenUtils.createIcon(this, R.drawable.ic_wifi, SplitScreenUtils.idleTextColor);
        bluetoothIcon = SplitScreenUtils.createIcon(this, R.drawable.ic_bluetooth, SplitScreenUtils.idleTextColor);

        // Спутники GNSS: иконка + число.
        LinearLayout gnssCluster = new LinearLayout(this);
        gnssCluster.setGravity(Gravity.CENTER_VERTICAL);
        satelliteIcon = SplitScreenUtils.createIcon(this, R.drawable.ic_satellite, SplitScreenUtils.idleTextColor);
        gnssCluster.addView(satelliteIcon, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(this, 30), SplitScreenUtils.floatDpToPx(this, 30)));
        satelliteCount = SplitScreenUtils.createTextView(this, "", 22, SplitScreenUtils.idleTextColor, true);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 6);
        gnssCluster.addView(satelliteCount, countParams);
        gnssCluster.setOnClickListener(new ActionClickListener(this, 3));
        satelliteLayout = gnssCluster;

        LinearLayout.LayoutParams gnssItemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A margin of 0 dp; the satellite cluster sits first in the links block.
        gnssItemParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 0);
        linksGroup.addView(gnssCluster, gnssItemParams);
        // Double-brace init: an anonymous LayoutParams subclass sets leftMargin in its
        // initializer, using GeeStatusBar.this because this inside the initializer is the params
        // object.
        linksGroup.addView(wifiIcon, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(this, 30), SplitScreenUtils.floatDpToPx(this, 30)) {{
            leftMargin = SplitScreenUtils.floatDpToPx(GeeStatusBar.this, 22);
        }});
        linksGroup.addView(bluetoothIcon, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(this, 30), SplitScreenUtils.floatDpToPx(this, 30)) {{
            leftMargin = SplitScreenUtils.floatDpToPx(GeeStatusBar.this, 18);
        }});

        wifiIcon.setOnClickListener(new ActionClickListener(this, 4));
        bluetoothIcon.setOnClickListener(new ActionClickListener(this, 5));

        // Панель открытых приложений.
        switcherPanel = new OpenAppsPanel(this);
        // switcherPanel must exist before this line, because the shade receives a HomeTask
        // wrapping it.
        shadePanel = new ShadePanel(this, new StatusBarRunnable(this, 0), new HomeTask(switcherPanel, 5));

        // The top window is 96 raw pixels tall, aligned to the top and not focusable, like the nav
        // window.
        WindowManager.LayoutParams barParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 96,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        barParams.gravity = Gravity.TOP;
        barParams.y = 0;
        windowManager.addView(rootLayout, barParams);

        // homeNavBar and workspaceController must exist before updateOverlay, which dereferences
        // both.
        homeNavBar = new StatusBarController(this,
                new StatusBarRunnable(this, 0),
                new StatusBarRunnable(this, 1), new StatusBarRunnable(this, 2),
                new StatusBarBooleanSupplier(this));
        workspaceController = new OneOsMediaClient(this, new DispatchConsumer(1, this));

        updateOverlay();

        // Listeners and receivers are registered only after every view exists, because their
        // callbacks update those views.
        carDataProvider.addListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        IntentFilter linkFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        linkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        linkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        linkFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        linkFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(connectivityReceiver, linkFilter);
        // Подключение и обновления местоположения от внешнего источника GNSS.
        IntentFilter gnssFilter = new IntentFilter("dezz.gnssshare.CONNECTION_CHANGED");
        gnssFilter.addAction("dezz.gnssshare.LOCATION_UPDATE");
        registerReceiver(gnssReceiver, gnssFilter);
        // Локальный подсчёт спутников — запасной вариант, когда внешнего источника нет.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            try {
                getSystemService(LocationManager.class)
                        .registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
            } catch (RuntimeException e) {
                Log.w("GeeClimate", "No GNSS status", e);
            }
        }
        // The initial refresh and the three update calls fill the bar at once instead of waiting
        // for the first event.
        rootLayout.post(refreshRunnable);
        watchSessions();
        updateClimate();
        updateMediaInfo();
        updateConnectivity();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which START_STICKY restarts deliver, matches neither action and only
        // keeps the service running.
        if (intent != null && "com.geely.geelauncher.SHADE".equals(intent.getAction())) {
            // Both actions toggle, so sending the same action twice shows the panel and then hides
            // it again.
            if (shadePanel.shown) { shadePanel.hide(); } else { shadePanel.show(); }
        } else if (intent != null && "com.geely.geelauncher.SWITCHER".equals(intent.getAction())) {
            if (switcherPanel.visible) switcherPanel.dismiss(); else switcherPanel.show();
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Panels and the nav window come down first; the order mirrors updateOverlay's disable
        // branch.
        shadePanel.hide();
        switcherPanel.dismiss();
        StatusBarController nav = homeNavBar;
        nav.hidePopup();
        FrameLayout navBar = nav.container;
        if (navBar != null) {
            nav.windowManager.removeView(navBar);
            nav.container = null;
        }
        workspaceController.release();
        // Removes this service from the controller's list directly instead of calling a remove
        // method.
        carDataProvider.listeners.remove(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        unregisterReceiver(connectivityReceiver);
        rootLayout.removeCallbacks(refreshRunnable);
        unregisterReceiver(gnssReceiver);
        getSystemService(LocationManager.class).unregisterGnssStatusCallback(gnssCallback);
        try {
            // Removing the sessions listener can throw when access was never granted; the error is
            // ignored so teardown continues.
            mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        } catch (RuntimeException ignored) {
        }
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        visualizerView.animating = false;
        visualizerView.removeCallbacks(visualizerView.animator);
        visualizerView.invalidate();
        rootLayout.removeCallbacks(internetProbeRunnable);
        // The top window is removed last, after every callback that touches its views has been
        // cancelled.
        windowManager.removeView(rootLayout);
        if (instance == this) instance = null;
        super.onDestroy();
    }

}
