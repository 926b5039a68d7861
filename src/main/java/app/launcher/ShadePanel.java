/*
 * Builds and runs a full-screen overlay shade with a clock header, a grid of car-setting tiles and
 * a list of posted notifications. show adds the window, registers this panel as a
 * ClimateController listener, sets MediaAccessService.changeCallback and fills both sections. hide
 * undoes the registrations and fades the window out. The shown flag guards every refresh, so tiles
 * and notifications are rebuilt only between show and hide. The tiles follow the stored key order
 * from selectedTiles: table rows become toggles built from cached car values, and the other keys
 * are built case by case.
 */
package app.launcher;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.MediaAccessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements ClimateListener only through onSettingsChanged, and is added to and removed from
 * carRepository's listeners by show and hide.
 */
public final class ShadePanel implements ClimateListener {
    // Each row: key, title, icon, car function id, label when on, label when off.
    public static final Object[][] TILE_TABLE = {
        new Object[]{"hud", "Проекц. дисплей", R.drawable.ic_hud, 537985280, "Вкл", "Выкл"},
        new Object[]{"auto_hold", "AutoHold", R.drawable.ic_auto_hold, 537265152, "Вкл", "Выкл"},
        new Object[]{"lane_keeping", "Удерж. в полосе", R.drawable.ic_lane, 537329920, "Вкл", "Выкл"},
        new Object[]{"mirrors", "Зеркала", R.drawable.ic_mirror, 554041600, "Сложены", "Разложены"},
        new Object[]{"mirror_auto", "Автоскладывание", R.drawable.ic_mirror, 537461248, "Вкл", "Выкл"},
        new Object[]{"start_stop", "Старт\u2011стоп", R.drawable.ic_start_stop, 537002240, "Вкл", "Выкл"},
        new Object[]{"parking", "Парктроники", R.drawable.ic_parking, 537723136, "Вкл", "Выкл"},
        new Object[]{"collision", "Предупр. столкн.", R.drawable.ic_collision, 537788672, "Вкл", "Выкл"},
        new Object[]{"signs", "Знаки", R.drawable.ic_sign, 537592064, "Распознаются", "Выкл"},
        new Object[]{"speed_warning", "Превыш. скорости", R.drawable.ic_speed, 671482112, "Предупреждать", "Выкл"},
        new Object[]{"hill_descent", "Спуск с горы", R.drawable.ic_hdc, 537265408, "Вкл", "Выкл"},
        new Object[]{"rear_wiper", "Задний дворник", R.drawable.ic_wiper, 537657856, "Авто", "Выкл"},
        new Object[]{"ambience", "Подсветка", R.drawable.ic_ambience, 537527552, "Вкл", "Выкл"},
        new Object[]{"reading", "Свет для чтения", R.drawable.ic_reading, 554763008, "Вкл", "Выкл"},
        new Object[]{"locks", "Замки", R.drawable.ic_lock, 553779712, "Закрыты", "Открыты"},
        new Object[]{"ac", "Кондиционер", R.drawable.ic_snow, 268501760, "Вкл", "Выкл"},
        new Object[]{"rear_defrost", "Обогрев заднего", R.drawable.ic_defrost_rear, 268698368, "Вкл", "Выкл"},
        new Object[]{"windshield", "Обогрев лобового", R.drawable.ic_windshield_heat, 269027328, "Вкл", "Выкл"}
    };
    /**
     * Not assigned here. The static block below sets it, and since static initializers run in
     * textual order, TILE_TABLE is already built by then.
     */
    public static final String[] TILE_KEYS;
    /**
     * This default has no "climate", "settings", "signs", "mirror_auto" and some other keys. Those
     * tiles appear only if the stored order names them.
     */
    public static final String DEFAULT_TILE_ORDER = TextUtils.join(",", new String[]{"drive_mode", "volume", "brightness", "hud", "auto_hold", "lane_keeping", "mirrors", "start_stop", "parking", "ac", "rear_defrost", "windshield", "wheel", "ambience", "locks", "trunk", "esc", "apps", "auto_brightness", "day_mode"});
    /**
     * Its cached values feed every car tile, and its listener list is where show and hide add and
     * remove this panel.
     */
    public final ClimateController carRepository;
    public final HomeTask host;
    public LinearLayout notificationList;
    public LinearLayout panel;
    public final SharedPreferences prefs;
    /**
     * Created anew on each show. hide fades out whichever instance is current at that moment.
     */
    public SwipeDismissLayout rootView;
    public ScrollView scroll;
    /**
     * Set in show before any view exists and cleared first in hide. refreshTiles and
     * refreshNotifications both return early while it is false.
     */
    public boolean shown;
    // While set, car setting changes do not rebuild the tiles.
    public boolean refreshPaused;
    /**
     * Created in show. Each refreshTiles empties it and fills it again.
     */
    public FlowLayout tileGrid;
    public final GeeStatusBar statusBar;
    public final StatusBarRunnable controller;
    public final WindowManager windowManager;

    static {
        // TILE_KEYS is the set of keys allowed in the stored order. Here that means the sliders
        // and theme keys, then every TILE_TABLE key, then the special tiles. Its order does not
        // set the display order.
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("drive_mode", "volume", "brightness", "auto_brightness", "day_mode"));
        for (Object[] row : TILE_TABLE) {
            keys.add((String) row[0]);
        }
        keys.addAll(Arrays.asList("trunk", "esc", "wheel", "climate", "apps", "settings"));
        TILE_KEYS = keys.toArray(new String[0]);
    }

    /**
     * Only stores references and looks up services. No view or window exists until show runs.
     */
    public ShadePanel(GeeStatusBar statusBar, StatusBarRunnable statusBarController, HomeTask host) {
        this.statusBar = statusBar;
        this.controller = statusBarController;
        this.host = host;
        // statusBar serves as the Context for every view, service and preference lookup in this
        // class.
        this.windowManager = statusBar.getSystemService(WindowManager.class);
        this.prefs = statusBar.getSharedPreferences("home", Context.MODE_PRIVATE);
        this.carRepository = ClimateController.getInstance(statusBar);
    }

    /**
     * This is called on car setting changes. It has no effect while the shade is hidden, because
     * refreshTiles checks shown.
     */
    @Override
    public void onSettingsChanged() {
        // While refreshPaused is set, a change is dropped rather than deferred: no refresh runs
        // for it later from here.
        if (!refreshPaused) {
            refreshTiles();
        }
    }

    public void show() {
        // A second call while the shade is already up does nothing, so only one window is ever
        // added.
        if (shown) {
            return;
        }
        // Setting shown this early is harmless, because the car listener and the change callback
        // that could trigger a refresh are only registered further down.
        shown = true;
        GeeStatusBar context = statusBar;
        rootView = new SwipeDismissLayout(this, context);
        // Being focusable in touch mode lets the requestFocus call after the views are built give
        // the root focus.
        rootView.setFocusableInTouchMode(true);
        // The blurred backdrop covers the whole window, including the area below the panel.
        rootView.setBackground(new BlurredBackdropDrawable());
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Side padding is 5% of the display width, so a 1920 px display gives 96 px on each side.
        int sidePadding = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.05f);
        panel.setPadding(sidePadding, SplitScreenUtils.floatDpToPx(context, 28.0f), sidePadding, SplitScreenUtils.floatDpToPx(context, 20.0f));
        // With WRAP_CONTENT height and TOP gravity, the panel hugs the top of the root, and the
        // rest of the window shows only the backdrop.
        rootView.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextClock timeClock = new TextClock(context);
        // The 24-hour pattern pads hours to two digits and the 12-hour one does not. TextClock
        // picks between them from the system's 24-hour setting.
        timeClock.setFormat24Hour("HH:mm");
        timeClock.setFormat12Hour("h:mm");
        // Sizes set in dip do not follow the user's font scale, so the 56 dip time keeps the same
        // size on every device at a given density.
        timeClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 56.0f);
        timeClock.setTextColor(SplitScreenUtils.idleTextColor);
        timeClock.setTypeface(SplitScreenUtils.getInterTypeface(context, 700));
        timeClock.setIncludeFontPadding(false);
        header.addView(timeClock);

        TextClock dateClock = new TextClock(context);
        // The same pattern is used in both modes, so the date line reads the same whatever the
        // 24-hour setting: full weekday, day of month, full month name.
        dateClock.setFormat24Hour("EEEE, d MMMM");
        dateClock.setFormat12Hour("EEEE, d MMMM");
        dateClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
        dateClock.setTextColor(SplitScreenUtils.accentColor);
        dateClock.setTypeface(SplitScreenUtils.getInterTypeface(context, 500));
        // Width 0 with weight 1 lets the date take all the space between the time and the settings
        // button, which pushes the button to the right edge.
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        clockParams.leftMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
        header.addView(dateClock, clockParams);

        View icon = SplitScreenUtils.createIcon(context, R.drawable.ic_settings, SplitScreenUtils.idleTextColor);
        icon.setPadding(SplitScreenUtils.floatDpToPx(context, 14.0f), SplitScreenUtils.floatDpToPx(context, 14.0f), SplitScreenUtils.floatDpToPx(context, 14.0f), SplitScreenUtils.floatDpToPx(context, 14.0f));
        icon.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(context, 30.0f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
        icon.setContentDescription("Собрать шторку");
        icon.setOnClickListener(new ActionClickListener3(3, this));
        // A fixed 60 dp square. The 14 dp padding on each side leaves 32 dp for the icon.
        header.addView(icon, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 60.0f), SplitScreenUtils.floatDpToPx(context, 60.0f)));
        panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // One vertical column inside the scroll view holds the tile grid first and the
        // notification list after it, so both scroll together.
        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 22 dp gap separates the header from the scrolling area.
        scrollParams.topMargin = SplitScreenUtils.floatDpToPx(context, 22.0f);
        panel.addView(scroll, scrollParams);
        tileGrid = new FlowLayout(context, SplitScreenUtils.floatDpToPx(context, 150.0f), SplitScreenUtils.floatDpToPx(context, 16.0f));
        scrollContent.addView(tileGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        notificationList = new LinearLayout(context);
        notificationList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams notifParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The notification column sits 18 dp below the tile grid inside the same scroll content.
        notifParams.topMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
        scrollContent.addView(notificationList, notifParams);

        View handle = new View(context);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(0x80FFFFFF);
        handleBg.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 3.0f));
        handle.setBackground(handleBg);
        // A 120 × 6 dp rounded bar, centred under the scroll area. No click listener is set on it.
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 120.0f), SplitScreenUtils.floatDpToPx(context, 6.0f));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
        panel.addView(handle, handleParams);
        rootView.requestFocus();

        // Full-screen translucent overlay window.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // TOP gravity, together with the height set below, anchors the window to the top of the
        // screen, so any strip left below it is not covered.
        windowParams.gravity = Gravity.TOP;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // The same "home" file as the prefs field, read again through the context.
        SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        // When the bar is enabled, the shade is 150 px shorter so it stops above the bar. For
        // example a 1080 px display gives a 930 px window.
        if (StatusBarController.isBarEnabled(prefs)) {
            heightPixels -= 150;
        }
        windowParams.height = heightPixels;
        // The window is attached before the listeners are registered and before the first refresh,
        // so the tile and notification views are created into a tree that is already on screen.
        windowManager.addView(rootView, windowParams);
        // The listener is added only after tileGrid exists and shown is set. A settings callback
        // therefore never reaches refreshTiles before the views are built.
        carRepository.addListener(this);
        // A single static slot that is replaced, not added to. The latest show owns it, and hide
        // sets it back to null.
        MediaAccessService.changeCallback = new SettingsRunnable(this, 6);
        // Both refresh calls depend on shown being true and on tileGrid and notificationList being
        // created above. They return early otherwise.
        refreshTiles();
        refreshNotifications();
        // The window starts fully transparent and fades in over 260 ms, the same length as the
        // fade-out in hide.
        rootView.setAlpha(0.0f);
        rootView.animate().alpha(1.0f).setDuration(260L).start();
        // Posted to the panel's message queue, so SettingsRunnable kind 7 runs after show has
        // returned.
        panel.post(new SettingsRunnable(this, 7));
    }

    public void hide() {
        // A hide without a matching show, or a second hide, returns here without touching any
        // view.
        if (!shown) {
            return;
        }
        // Clearing shown first turns refreshTiles and refreshNotifications into no-ops while the
        // 260 ms fade-out runs.
        shown = false;
        // Undoes the addListener in show. After this, car setting changes no longer reach
        // onSettingsChanged.
        carRepository.listeners.remove(this);
        // Clears the static callback that show installed.
        MediaAccessService.changeCallback = null;
        View view = rootView;
        // The end action receives the view captured here. A show() that runs during the fade
        // creates a new rootView, and that new view is not the one handed over.
        view.animate().alpha(0.0f).setDuration(260L).withEndAction(new DispatchRunnable(this, view, 5)).start();
        // The panel slides up by its own measured height while the root fades, both over 260 ms. A
        // 900 px tall panel, for example, ends at translationY -900.
        panel.animate().translationY(-panel.getHeight()).setDuration(260L).start();
    }

    public void refreshTiles() {
        if (!shown) {
            return;
        }
        // Every call rebuilds the grid from nothing, so the tiles reflect the latest cached values
        // and the stored order, and every tile view is recreated.
        tileGrid.removeAllViews();
        // selectedTiles may also write the preferences once (tiles_v3), so the first refresh can
        // change which tiles later refreshes show.
        for (String key : selectedTiles(prefs)) {
            Object[] row = null;
            // A linear search of the 18 table rows. Keys found here become plain toggles, and
            // every other key goes to the switch below.
            for (Object[] candidate : TILE_TABLE) {
                if (candidate[0].equals(key)) {
                    row = candidate;
                    break;
                }
            }
            if (row != null) {
                int iconRes = (Integer) row[2];
                int functionId = (Integer) row[3];
                String onLabel = (String) row[4];
                String label = (String) row[5];
                int cachedValue = carRepository.getCachedValue(functionId, Integer.MIN_VALUE);
                // A table tile is drawn only when the cached value is exactly 0 or 1. Any other
                // value, including a missing one, leaves that tile out of the grid.
                if (cachedValue == 0 || cachedValue == 1) {
                    boolean on = cachedValue == 1;
                    if (on) {
                        // When the value is 1, the "on" label from column 4 replaces the "off"
                        // label from column 5.
                        label = onLabel;
                    }
                    // DelayedUpdate is built with the function id and the on state seen during
                    // this refresh.
                    addToggleTile(key, iconRes, on, label, new DelayedUpdate(functionId, this, on));
                }
            } else {
                // Every key that TILE_KEYS allows outside the table has a case here. The switch
                // has no default, so a key without a case adds nothing.
                switch (key) {
                    case "wheel":
                        int level = carRepository.findIndex(269025536, Integer.MIN_VALUE);
                        // A negative level hides the tile. Level 0 shows "Выкл", and a positive
                        // level N shows "Уровень N" with the tile drawn as active.
                        if (level < 0) {
                            break;
                        } else {
                            addToggleTile(key, R.drawable.ic_wheel_heat, level > 0, level > 0 ? "Уровень " + level : "Выкл", new SettingsRunnable(this, 1));
                            break;
                        }
                    case "brightness":
                        // A new slider is built on each refresh, and building it may do a live
                        // read through carFunction.
                        VerticalSliderView brightnessSlider = brightnessTile(statusBar);
                        if (brightnessSlider == null) {
                            break;
                        } else {
                            brightnessSlider.touchListener = new FlagConsumer(this, 1);
                            // Sliders take a 1x2 span, the multi-choice rows take 3x1, and toggle
                            // tiles take 1x1.
                            tileGrid.addSpanView(brightnessSlider, 1, 2);
                            break;
                        }
                    case "climate":
                        // Unlike the other car tiles, climate is never hidden, because isEnabled
                        // yields a plain boolean.
                        boolean climateOn = carRepository.isEnabled(268501248, Integer.MIN_VALUE);
                        addToggleTile(key, R.drawable.ic_fan, climateOn, climateOn ? "Вкл" : "Выкл", new SettingsRunnable(this, 3));
                        break;
                    case "esc":
                        // esc is drawn whatever the cached value is. Only 1 counts as on, and any
                        // other value shows "Выключен".
                        int escValue = carRepository.getCachedValue(537002752, Integer.MIN_VALUE);
                        addToggleTile(key, R.drawable.ic_collision, escValue == 1, escValue == 1 ? "Включён" : "Выключен", new FlagTask(1, this, escValue == 1));
                        break;
                    case "trunk":
                        // The open state comes from isFeatureAvailable, and this tile is always
                        // drawn.
                        boolean trunkOpen = carRepository.isFeatureAvailable();
                        addToggleTile(key, R.drawable.ic_trunk, trunkOpen, trunkOpen ? "Открыт" : "Закрыт", new SettingsRunnable(this, 2));
                        break;
                    case "volume":
                        // volumeTile never returns null, so this tile is always drawn. The
                        // brightness tile above, by contrast, can be skipped.
                        VerticalSliderView volumeSlider = volumeTile(statusBar);
                        volumeSlider.touchListener = new FlagConsumer(this, 0);
                        tileGrid.addSpanView(volumeSlider, 1, 2);
                        break;
                    case "auto_brightness":
                        int autoBrightness = carRepository.getCachedValue(688062976, Integer.MIN_VALUE);
                        if (autoBrightness < 0) {
                            break;
                        }
                        // Auto brightness counts as on only when the cached value equals
                        // 538247427, the same id that the day_mode tile lists third. A negative
                        // value hides the tile.
                        addToggleTile(key, R.drawable.ic_auto_brightness, autoBrightness == 538247427, autoBrightness == 538247427 ? "Вкл" : "Выкл", new FlagTask(0, this, autoBrightness == 538247427));
                        break;
                    case "day_mode":
                        // The highlighted theme button is the one whose index equals the stored
                        // "gee_interface_theme", which defaults to 1. A stored value outside 0..2
                        // leaves all three buttons unhighlighted.
                        int theme = statusBar.getSharedPreferences("home", Context.MODE_PRIVATE).getInt("gee_interface_theme", 1);
                        // The three arrays line up by index: index i gives the label, the theme
                        // value compared with the stored one, and the id passed to the button's
                        // action.
                        String[] themeLabels = {"День", "Ночь", "Авто"};
                        int[] themes = {0, 1, 2};
                        int[] themeIds = {538247425, 538247426, 538247427};
                        LinearLayout themeCard = new LinearLayout(statusBar);
                        themeCard.setOrientation(LinearLayout.VERTICAL);
                        themeCard.setPadding(SplitScreenUtils.floatDpToPx(statusBar, 22.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f));
                        themeCard.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(statusBar, 30.0f), SplitScreenUtils.floatDpToPx(statusBar, 1.5f)));
                        themeCard.addView(SplitScreenUtils.createTextView(statusBar, titleFor(key), 19.0f, SplitScreenUtils.accentColor, true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout themeRow = new LinearLayout(statusBar);
                        // Height 0 with weight 1 makes the button row fill whatever height the
                        // card has left after its title.
                        LinearLayout.LayoutParams themeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                        themeRowParams.topMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                        themeCard.addView(themeRow, themeRowParams);
                        // Each button's action is built with both whole arrays and its index i,
                        // not with the picked values.
                        for (int i = 0; i < 3; i++) {
                            int themeValue = themes[i];
                            TextView button = SplitScreenUtils.createActionLabel(statusBar, themeLabels[i], 21.0f, new ActionRunnable2(this, themes, i, themeIds, 0));
                            SplitScreenUtils.setRoundBackground(button, theme == themeValue, 26.0f);
                            // Width 0 with weight 1 makes the three buttons share the row equally
                            // after the 12 dp gaps.
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            // A gap goes before every button except the first, so three buttons
                            // have two gaps and four buttons have three.
                            if (i > 0) {
                                buttonParams.leftMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                            }
                            themeRow.addView(button, buttonParams);
                        }
                        tileGrid.addSpanView(themeCard, 3, 1);
                        break;
                    case "drive_mode":
                        String[] modeLabels = {"Интелл.", "Eco", "Comfort", "Sport"};
                        // Index-aligned with modeLabels: modeIds[i] is the id behind
                        // modeLabels[i].
                        int[] modeIds = {570491158, 570491137, 570491138, 570491139};
                        int driveMode = carRepository.getCachedValue(570491136, Integer.MIN_VALUE);
                        // A negative cached drive mode hides the tile. A mode id that is not among
                        // the four listed still draws the tile, but with no button highlighted.
                        if (driveMode < 0) {
                            break;
                        }
                        LinearLayout modeCard = new LinearLayout(statusBar);
                        modeCard.setOrientation(LinearLayout.VERTICAL);
                        modeCard.setPadding(SplitScreenUtils.floatDpToPx(statusBar, 22.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f));
                        modeCard.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(statusBar, 30.0f), SplitScreenUtils.floatDpToPx(statusBar, 1.5f)));
                        modeCard.addView(SplitScreenUtils.createTextView(statusBar, titleFor(key), 19.0f, SplitScreenUtils.accentColor, true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout modeRow = new LinearLayout(statusBar);
                        LinearLayout.LayoutParams modeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                        modeRowParams.topMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                        modeCard.addView(modeRow, modeRowParams);
                        for (int i = 0; i < 4; i++) {
                            int modeId = modeIds[i];
                            // Unlike the theme row, each action here gets its own mode id
                            // directly.
                            TextView button = SplitScreenUtils.createActionLabel(statusBar, modeLabels[i], 21.0f, new UiTask(this, modeId, 1));
                            // Only an exact match with the cached mode highlights a button. A
                            // cached 570491137, for example, highlights "Eco".
                            SplitScreenUtils.setRoundBackground(button, driveMode == modeId, 26.0f);
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            if (i > 0) {
                                buttonParams.leftMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                            }
                            modeRow.addView(button, buttonParams);
                        }
                        tileGrid.addSpanView(modeCard, 3, 1);
                        break;
                    case "apps":
                        // apps and settings are action tiles: they are never drawn active and are
                        // always labelled "Открыть".
                        addToggleTile(key, R.drawable.ic_recents, false, "Открыть", new SettingsRunnable(this, 4));
                        break;
                    case "settings":
                        addToggleTile(key, R.drawable.ic_settings, false, "Открыть", new SettingsRunnable(this, 5));
                        break;
                }
            }
        }
    }

    /**
     * Builds one 1x1 tile with the icon at the top and the title and state label at the bottom.
     * The whole tile is the click target and runs action. active sets both the background state
     * and the color of the state label.
     */
    public void addToggleTile(String key, int iconRes, boolean active,
            String label, Runnable action) {
        GeeStatusBar context = statusBar;
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(
                SplitScreenUtils.floatDpToPx(context, 22.0f), SplitScreenUtils.floatDpToPx(context, 20.0f),
                SplitScreenUtils.floatDpToPx(context, 18.0f), SplitScreenUtils.floatDpToPx(context, 18.0f));
        // State 3 marks an active tile and state 2 an idle one. The same idle state is used for
        // the clock row button and for notification rows.
        tile.setBackground(new StateBackground(active ? 3 : 2, SplitScreenUtils.floatDpToPx(context, 30.0f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
        // The icon is a 46 dp square at the top-left of the tile, inside the padding.
        tile.addView(SplitScreenUtils.createIcon(context, iconRes, SplitScreenUtils.idleTextColor), new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(context, 46.0f), SplitScreenUtils.floatDpToPx(context, 46.0f)));
        // A weight-1 spacer pushes the title and state label to the bottom of the tile.
        tile.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1.0f));
        TextView titleView = SplitScreenUtils.createTextView(context, titleFor(key), 22.0f, SplitScreenUtils.idleTextColor, true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // An active tile gives its state label a fixed color of its own instead of accentColor.
        TextView stateView = SplitScreenUtils.createTextView(context, label, 18.0f, active ? -637534209 : SplitScreenUtils.accentColor, false);
        stateView.setEllipsize(TextUtils.TruncateAt.END);
        SplitScreenUtils.applyTextTint(tile, active);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stateParams.topMargin = SplitScreenUtils.floatDpToPx(context, 5.0f);
        tile.addView(stateView, stateParams);
        // The spoken description combines the title and the current state, for example "Замки:
        // Закрыты".
        tile.setContentDescription(titleFor(key) + ": " + label);
        tile.setOnClickListener(new RunnableClickListener(action, 1));
        tileGrid.addSpanView(tile, 1, 1);
    }

    public void refreshNotifications() {
        if (!shown) {
            return;
        }
        // Old rows are cleared before the listener check, so without a listener service the list
        // ends up empty rather than stale.
        notificationList.removeAllViews();
        NotificationListenerService listener = MediaAccessService.instance;
        // Without a connected listener service the list is left empty.
        if (listener == null) {
            return;
        }

        ArrayList<StatusBarNotification> shownNotifications = new ArrayList<>();
        try {
            // The try also covers the filter below, so a RuntimeException from any single
            // notification drops the whole list, not just that entry.
            for (StatusBarNotification posted : listener.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                // A notification is kept only if all of these hold: it has a title or text; it
                // comes from another package; it is a clearable one if it comes from "android"; it
                // is not CATEGORY_TRANSPORT; it has no media session; and it does not have
                // FLAG_FOREGROUND_SERVICE (64).
                if ((!TextUtils.isEmpty(notification.extras.getCharSequence("android.title")) || !TextUtils.isEmpty(notification.extras.getCharSequence("android.text"))) && !posted.getPackageName().equals(statusBar.getPackageName()) && (!"android".equals(posted.getPackageName()) || posted.isClearable()) && !"transport".equals(notification.category) && !notification.extras.containsKey("android.mediaSession") && (notification.flags & 64) == 0) {
                    shownNotifications.add(posted);
                }
            }
        } catch (RuntimeException ignored) {
            // Leave the notification list empty when the active notifications cannot be read.
            return;
        }
        // With nothing to show, no header and no "Очистить" button are added, and the list stays
        // empty.
        if (shownNotifications.isEmpty()) {
            return;
        }

        shownNotifications.sort(new SortComparator(1));
        GeeStatusBar context = statusBar;
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take all the width left of the clear button, which
        // stays at the right end.
        header.addView(SplitScreenUtils.createTextView(context, "Уведомления", 22.0f, SplitScreenUtils.idleTextColor, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView clearAllButton = SplitScreenUtils.createActionLabel(context, "Очистить", 18.0f, new DispatchRunnable(this, listener, 6));
        clearAllButton.setPadding(SplitScreenUtils.floatDpToPx(context, 20.0f), 0, SplitScreenUtils.floatDpToPx(context, 20.0f), 0);
        header.addView(clearAllButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SplitScreenUtils.floatDpToPx(context, 48.0f)));
        notificationList.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // At most 6 notifications are drawn, in the order set by the sort above. The header's
        // clear action gets the listener service, not just the rows that are shown.
        for (int i = 0; i < Math.min(6, shownNotifications.size()); i++) {
            StatusBarNotification posted = shownNotifications.get(i);
            Notification notification = posted.getNotification();
            LinearLayout item = new LinearLayout(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(SplitScreenUtils.floatDpToPx(context, 20.0f), SplitScreenUtils.floatDpToPx(context, 16.0f), SplitScreenUtils.floatDpToPx(context, 10.0f), SplitScreenUtils.floatDpToPx(context, 16.0f));
            // Rows use idle state 2 with a 26 dp radius, tighter than the 30 dp corners of the
            // tiles.
            item.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(context, 26.0f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
            ImageView iconView = new ImageView(context);
            try {
                // The posting package's application icon is shown, not the notification's own
                // small icon.
                iconView.setImageDrawable(context.getPackageManager().getApplicationIcon(posted.getPackageName()));
            } catch (PackageManager.NameNotFoundException ignored) {
                // The icon stays empty when the package is not found.
            }
            // The icon view is added even when no icon was found, so every row keeps the same 48
            // dp left column.
            item.addView(iconView, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 48.0f), SplitScreenUtils.floatDpToPx(context, 48.0f)));
            LinearLayout textStack = new LinearLayout(context);
            textStack.setOrientation(LinearLayout.VERTICAL);
            // Read again from the extras. The filter above guarantees that at least one of title
            // and text is non-empty.
            CharSequence titleText = notification.extras.getCharSequence("android.title");
            CharSequence bodyText = notification.extras.getCharSequence("android.text");
            // A row may have text but no title, and a null title is shown as an empty line.
            TextView titleView = SplitScreenUtils.createTextView(context, titleText == null ? "" : titleText.toString(), 19.0f, SplitScreenUtils.idleTextColor, true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            textStack.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The body line is left out when the text is null or empty, so a title-only row has a
            // single line.
            if (!TextUtils.isEmpty(bodyText)) {
                TextView bodyView = SplitScreenUtils.createTextView(context, bodyText.toString(), 17.0f, SplitScreenUtils.accentColor, false);
                bodyView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bodyParams.topMargin = SplitScreenUtils.floatDpToPx(context, 4.0f);
                textStack.addView(bodyView, bodyParams);
            }
            LinearLayout.LayoutParams textStackParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textStackParams.leftMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
            item.addView(textStack, textStackParams);
            // The dismiss button appears only for clearable notifications. Tapping the row itself
            // is handled separately below.
            if (posted.isClearable()) {
                TextView dismissButton = SplitScreenUtils.createTextView(context, "✕", 22.0f, SplitScreenUtils.accentColor, true);
                dismissButton.setGravity(Gravity.CENTER);
                dismissButton.setContentDescription("Убрать уведомление");
                dismissButton.setOnClickListener(new ClickHandler(this, listener, posted, 0));
                // A 56 dp square touch target at the right end of the row, after the text column.
                item.addView(dismissButton, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 56.0f), SplitScreenUtils.floatDpToPx(context, 56.0f)));
            }
            item.setOnClickListener(new ActionListener(this, notification, listener, posted, 0));
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.topMargin = SplitScreenUtils.floatDpToPx(context, 12.0f);
            // The params are set on the item first, so the addView call without params below keeps
            // the 12 dp top margin.
            item.setLayoutParams(itemParams);
            notificationList.addView(item);
        }
    }

    /**
     * Returns the tile keys to draw, in display order. The order comes from the "shade_tiles_car"
     * preference, not from the order of TILE_KEYS.
     */
    public static ArrayList<String> selectedTiles(SharedPreferences preferences) {
        ArrayList<String> keys = new ArrayList<>();
        List<String> allowed = Arrays.asList(TILE_KEYS);
        // With no stored order, DEFAULT_TILE_ORDER is the starting string.
        String value = preferences.getString("shade_tiles_car", DEFAULT_TILE_ORDER);
        // This is a substring check. Any stored order that contains "trunk" anywhere is left as it
        // is, and otherwise trunk is appended at the end.
        if (!value.contains("trunk")) {
            value = value + ",trunk";
        }
        // The reset to the default order is stored only once, when tiles_v3 is unset. This call
        // still uses the value read above, so the default order shows up from the next call on.
        if (!preferences.getBoolean("tiles_v3", false)) {
            preferences.edit()
                    .putString("shade_tiles_car", DEFAULT_TILE_ORDER)
                    .putBoolean("tiles_v3", true)
                    .apply();
        }
        // ESC is always placed right after the trunk tile.
        String order = value.replace("esc,", "").replace(",esc", "");
        if (order.contains("trunk")) {
            // Continuing the example, "volume,trunk,apps" becomes "volume,trunk,esc,apps". Every
            // occurrence of "trunk" is replaced, and extra copies are removed by the duplicate
            // check below.
            order = order.replace("trunk", "trunk,esc");
        } else {
            order = order + ",esc";
        }
        // Keys missing from TILE_KEYS and repeated keys are dropped, and the first occurrence
        // keeps its place. An empty stored value becomes ",trunk,esc", and the empty first piece
        // is dropped here, which leaves only trunk and esc.
        for (String key : order.split(",")) {
            // Keys are matched exactly, so spaces around commas make a key unknown: "volume, apps"
            // keeps volume and drops " apps".
            if (allowed.contains(key) && !keys.contains(key)) {
                keys.add(key);
            }
        }
        // A new list is built on every call. Nothing here caches it.
        return keys;
    }

    /**
     * TILE_TABLE titles come first, then the tiles that are not in the table. An unknown key is
     * returned unchanged as its own title.
     */
    public static String titleFor(String key) {
        for (Object[] row : TILE_TABLE) {
            if (row[0].equals(key)) {
                return (String) row[1];
            }
        }
        if ("trunk".equals(key)) {
            return "Багажник";
        }
        if ("esc".equals(key)) {
            return "Спорт ESC";
        }
        // A null key gets past the equals checks above and then throws NullPointerException at
        // this switch, so callers must pass a non-null key.
        switch (key) {
            case "climate":
                return "Климат";
            case "volume":
                return "Громкость";
            case "wheel":
                return "Обогрев руля";
            case "auto_brightness":
                return "Автояркость";
            case "brightness":
                return "Яркость";
            case "day_mode":
                return "Тема интерфейса";
            case "drive_mode":
                return "Режим движения";
            case "apps":
                return "Открытые приложения";
            case "settings":
                return "Настройки GeeLauncher";
            default:
                return key;
        }
    }

    /**
     * The starting level comes from a system setting rather than from ClimateController, so this
     * slider does not depend on the car connection.
     */
    public static VerticalSliderView volumeTile(GeeStatusBar context) {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        // The setting holds a 0..63 level, with 0 used when it is absent. It is kept in a
        // one-element array so the value listener and the release action share the same slot. A
        // write by one is what the other reads.
        int[] level = {Settings.System.getInt(context.getContentResolver(), "android.car.VOLUME_GROUP/0", 0)};
        // The title comes from titleFor, so the slider's label matches the tile name used
        // elsewhere.
        VerticalSliderView view = new VerticalSliderView(context, R.drawable.ic_volume_up, titleFor("volume"));
        // The level is mapped to 0..1 and clamped. For example 42 becomes 42 / 63 ≈ 0.667, and a
        // stored 80 is clamped to 1.0.
        view.value = Math.max(0.0f, Math.min(1.0f, level[0] / 63.0f));
        view.invalidate();
        // scale is set to 2.0 only on this slider. The brightness slider keeps its default.
        view.scale = 2.0f;
        view.valueListener = new EventConsumer(level, audioManager, 0);
        view.releaseAction = new DispatchRunnable(level, context, 7);
        return view;
    }

    /**
     * Returns null when no usable brightness value is known, and refreshTiles then leaves this
     * tile out.
     */
    public static VerticalSliderView brightnessTile(GeeStatusBar context) {
        ClimateController carController = ClimateController.getInstance(context);
        // The cached value is taken first. A successful live read replaces it and refreshes the
        // cache. If the read throws, the cached value, possibly null, is used.
        Float rawValue = (Float) carController.customValues.get(ClimateController.packKey(688063744, Integer.MIN_VALUE));
        // With no carFunction, only the cached value is used and the cache is left as it is.
        if (carController.carFunction != null) {
            try {
                rawValue = carController.carFunction.getCustomizeFunctionValue(688063744, Integer.MIN_VALUE);
                carController.customValues.put(ClimateController.packKey(688063744, Integer.MIN_VALUE), rawValue);
            } catch (RuntimeException e) {
                Log.w("GeeClimate", "Cannot read the screen brightness", e);
            }
        }
        // Raw brightness runs from 0 to 15, so 12 becomes 0.8. A null or out-of-range value yields
        // NaN, and then no tile is returned.
        float value = (rawValue == null || rawValue < 0.0f || rawValue > 15.0f) ? Float.NaN : rawValue / 15.0f;
        if (Float.isNaN(value)) {
            return null;
        }
        VerticalSliderView view = new VerticalSliderView(context, R.drawable.ic_brightness, titleFor("brightness"));
        view.value = Math.max(0.0f, Math.min(1.0f, value));
        view.invalidate();
        // Only a value listener is set. Unlike the volume slider there is no release action, and
        // scale is left unchanged.
        view.valueListener = new DispatchConsumer(0, carController);
        return view;
    }
}
