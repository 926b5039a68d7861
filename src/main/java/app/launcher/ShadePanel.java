package app.launcher;

import android.app.Notification;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Iterator;
import java.util.List;

public final class ShadePanel implements ClimateListener {
    // Each row: key, title, icon, car function id, label when on, label when off.
    public static final Object[][] TILE_TABLE = {
        new Object[]{"hud", "Проекц. дисплей", Integer.valueOf(R.drawable.ic_hud), 537985280, "Вкл", "Выкл"},
        new Object[]{"auto_hold", "AutoHold", Integer.valueOf(R.drawable.ic_auto_hold), 537265152, "Вкл", "Выкл"},
        new Object[]{"lane_keeping", "Удерж. в полосе", Integer.valueOf(R.drawable.ic_lane), 537329920, "Вкл", "Выкл"},
        new Object[]{"mirrors", "Зеркала", Integer.valueOf(R.drawable.ic_mirror), 554041600, "Сложены", "Разложены"},
        new Object[]{"mirror_auto", "Автоскладывание", Integer.valueOf(R.drawable.ic_mirror), 537461248, "Вкл", "Выкл"},
        new Object[]{"start_stop", "Старт\u2011стоп", Integer.valueOf(R.drawable.ic_start_stop), 537002240, "Вкл", "Выкл"},
        new Object[]{"parking", "Парктроники", Integer.valueOf(R.drawable.ic_parking), 537723136, "Вкл", "Выкл"},
        new Object[]{"collision", "Предупр. столкн.", Integer.valueOf(R.drawable.ic_collision), 537788672, "Вкл", "Выкл"},
        new Object[]{"signs", "Знаки", Integer.valueOf(R.drawable.ic_sign), 537592064, "Распознаются", "Выкл"},
        new Object[]{"speed_warning", "Превыш. скорости", Integer.valueOf(R.drawable.ic_speed), 671482112, "Предупреждать", "Выкл"},
        new Object[]{"hill_descent", "Спуск с горы", Integer.valueOf(R.drawable.ic_hdc), 537265408, "Вкл", "Выкл"},
        new Object[]{"rear_wiper", "Задний дворник", Integer.valueOf(R.drawable.ic_wiper), 537657856, "Авто", "Выкл"},
        new Object[]{"ambience", "Подсветка", Integer.valueOf(R.drawable.ic_ambience), 537527552, "Вкл", "Выкл"},
        new Object[]{"reading", "Свет для чтения", Integer.valueOf(R.drawable.ic_reading), 554763008, "Вкл", "Выкл"},
        new Object[]{"locks", "Замки", Integer.valueOf(R.drawable.ic_lock), 553779712, "Закрыты", "Открыты"},
        new Object[]{"ac", "Кондиционер", Integer.valueOf(R.drawable.ic_snow), 268501760, "Вкл", "Выкл"},
        new Object[]{"rear_defrost", "Обогрев заднего", Integer.valueOf(R.drawable.ic_defrost_rear), 268698368, "Вкл", "Выкл"},
        new Object[]{"windshield", "Обогрев лобового", Integer.valueOf(R.drawable.ic_windshield_heat), 269027328, "Вкл", "Выкл"}
    };
    public static final String[] TILE_KEYS;
    /**
     * This default has no "climate", "settings", "signs", "mirror_auto" and some other keys. Those
     * tiles appear only if the stored order names them.
     */
    public static final String DEFAULT_TILE_ORDER = TextUtils.join(",", new String[]{"drive_mode", "volume", "brightness", "hud", "auto_hold", "lane_keeping", "mirrors", "start_stop", "parking", "ac", "rear_defrost", "windshield", "wheel", "ambience", "locks", "trunk", "esc", "apps", "auto_brightness", "day_mode"});
    public final ClimateController carRepository;
    public final HomeTask host;
    public LinearLayout notificationList;
    public LinearLayout panel;
    public final SharedPreferences prefs;
    public SwipeDismissLayout rootView;
    public ScrollView scroll;
    public boolean shown;
    // While set, car setting changes do not rebuild the tiles.
    public boolean refreshPaused;
    public FlowLayout tileGrid;
    public final GeeStatusBar statusBar;
    public final StatusBarRunnable controller;
    public final WindowManager windowManager;

    static {
        // TILE_KEYS is the set of keys allowed in the stored order. Here that means the sliders
        // and theme keys, then every TILE_TABLE key, then the special tiles. Its order does not
        // set the display order.
        ArrayList arrayList = new ArrayList(Arrays.asList("drive_mode", "volume", "brightness", "auto_brightness", "day_mode"));
        Object[][] objArr = TILE_TABLE;
        int length = objArr.length;
        for (int i = 0; i < length; i++) {
            arrayList.add((String) objArr[i][0]);
        }
        arrayList.addAll(Arrays.asList("trunk", "esc", "wheel", "climate", "apps", "settings"));
        TILE_KEYS = (String[]) arrayList.toArray(new String[0]);
    }

    public ShadePanel(GeeStatusBar statusBar, StatusBarRunnable statusBarController, HomeTask host) {
        this.statusBar = statusBar;
        this.controller = statusBarController;
        this.host = host;
        this.windowManager = statusBar.getSystemService(WindowManager.class);
        this.prefs = statusBar.getSharedPreferences("home", 0);
        this.carRepository = ClimateController.getInstance(statusBar);
    }

    /**
     * This is called on car setting changes. It has no effect while the shade is hidden, because
     * refreshTiles checks shown.
     */
    @Override
    public void onSettingsChanged() {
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
        shown = true;
        GeeStatusBar context = statusBar;
        rootView = new SwipeDismissLayout(this, context);
        rootView.setFocusableInTouchMode(true);
        rootView.setBackground(new BlurredBackdropDrawable());
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Side padding is 5% of the display width, so a 1920 px display gives 96 px on each side.
        int dimensionPixelSize = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.05f);
        panel.setPadding(dimensionPixelSize, SplitScreenUtils.floatDpToPx(context, 28.0f), dimensionPixelSize, SplitScreenUtils.floatDpToPx(context, 20.0f));
        rootView.addView(panel, new FrameLayout.LayoutParams(-1, -2, 48));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(16);
        TextClock textClock = new TextClock(context);
        textClock.setFormat24Hour("HH:mm");
        textClock.setFormat12Hour("h:mm");
        textClock.setTextSize(1, 56.0f);
        textClock.setTextColor(SplitScreenUtils.idleTextColor);
        textClock.setTypeface(SplitScreenUtils.getInterTypeface(context, 700));
        textClock.setIncludeFontPadding(false);
        linearLayout.addView(textClock);

        TextClock textClock2 = new TextClock(context);
        textClock2.setFormat24Hour("EEEE, d MMMM");
        textClock2.setFormat12Hour("EEEE, d MMMM");
        textClock2.setTextSize(1, 22.0f);
        textClock2.setTextColor(SplitScreenUtils.accentColor);
        textClock2.setTypeface(SplitScreenUtils.getInterTypeface(context, 500));
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        clockParams.leftMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
        linearLayout.addView(textClock2, clockParams);

        View icon = SplitScreenUtils.createIcon(context, R.drawable.ic_settings, SplitScreenUtils.idleTextColor);
        icon.setPadding(SplitScreenUtils.floatDpToPx(context, 14.0f), SplitScreenUtils.floatDpToPx(context, 14.0f), SplitScreenUtils.floatDpToPx(context, 14.0f), SplitScreenUtils.floatDpToPx(context, 14.0f));
        icon.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(context, 30.0f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
        icon.setContentDescription("Собрать шторку");
        icon.setOnClickListener(new ActionClickListener3(3, this));
        linearLayout.addView(icon, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 60.0f), SplitScreenUtils.floatDpToPx(context, 60.0f)));
        panel.addView(linearLayout, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = SplitScreenUtils.floatDpToPx(context, 22.0f);
        panel.addView(scroll, scrollParams);
        tileGrid = new FlowLayout(context, SplitScreenUtils.floatDpToPx(context, 150.0f), SplitScreenUtils.floatDpToPx(context, 16.0f));
        scrollContent.addView(tileGrid, new LinearLayout.LayoutParams(-1, -2));
        notificationList = new LinearLayout(context);
        notificationList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams notifParams = new LinearLayout.LayoutParams(-1, -2);
        notifParams.topMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
        scrollContent.addView(notificationList, notifParams);

        View handle = new View(context);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(0x80FFFFFF);
        handleBg.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 3.0f));
        handle.setBackground(handleBg);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 120.0f), SplitScreenUtils.floatDpToPx(context, 6.0f));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
        panel.addView(handle, handleParams);
        rootView.requestFocus();

        // Full-screen window of type TYPE_APPLICATION_OVERLAY (2038). The flags are
        // FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS (256 + 512 = 768), and the format is
        // PixelFormat.TRANSLUCENT (-3).
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                -1, -1, 2038, 768, -3);
        windowParams.gravity = Gravity.TOP;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        SharedPreferences prefs = context.getSharedPreferences("home", 0);
        // When the bar is enabled, the shade is 150 px shorter so it stops above the bar. For
        // example a 1080 px display gives a 930 px window.
        if (StatusBarController.isBarEnabled(prefs)) {
            heightPixels -= 150;
        }
        windowParams.height = heightPixels;
        windowManager.addView(rootView, windowParams);
        // The listener is added only after tileGrid exists and shown is set. A settings callback
        // therefore never reaches refreshTiles before the views are built.
        carRepository.addListener(this);
        MediaAccessService.changeCallback = new SettingsRunnable(this, 6);
        // Both refresh calls depend on shown being true and on tileGrid and notificationList being
        // created above. They return early otherwise.
        refreshTiles();
        refreshNotifications();
        rootView.setAlpha(0.0f);
        rootView.animate().alpha(1.0f).setDuration(260L).start();
        panel.post(new SettingsRunnable(this, 7));
    }

    public void hide() {
        if (!shown) {
            return;
        }
        // Clearing shown first turns refreshTiles and refreshNotifications into no-ops while the
        // 260 ms fade-out runs.
        shown = false;
        carRepository.listeners.remove(this);
        MediaAccessService.changeCallback = null;
        View view = rootView;
        // The end action receives the view captured here. A show() that runs during the fade
        // creates a new rootView, and that new view is not the one handed over.
        view.animate().alpha(0.0f).setDuration(260L).withEndAction(new DispatchRunnable(this, view, 5)).start();
        panel.animate().translationY(-panel.getHeight()).setDuration(260L).start();
    }

    public void refreshTiles() {
        if (!shown) {
            return;
        }
        tileGrid.removeAllViews();
        Iterator it = selectedTiles(prefs).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            Object[][] objArr = TILE_TABLE;
            int i = 0;
            Object[] objArr2 = null;
            int i2 = 0;
            while (true) {
                // The bound 18 equals the current number of rows in TILE_TABLE. Rows past the 18th
                // are not looked up by this scan.
                if (i2 >= 18) {
                    break;
                }
                Object[] objArr3 = objArr[i2];
                if (objArr3[0].equals(str)) {
                    objArr2 = objArr3;
                    break;
                }
                i2++;
            }
            ClimateController brightness = carRepository;
            if (objArr2 != null) {
                int intValue = ((Integer) objArr2[2]).intValue();
                int intValue2 = ((Integer) objArr2[3]).intValue();
                String str2 = (String) objArr2[4];
                String str3 = (String) objArr2[5];
                int cachedValue = brightness.getCachedValue(intValue2, Integer.MIN_VALUE);
                // A table tile is drawn only when the cached value is exactly 0 or 1. Any other
                // value, including a missing one, leaves that tile out of the grid.
                if (cachedValue == 0 || cachedValue == 1) {
                    boolean z = cachedValue == 1;
                    if (z) {
                        // When the value is 1, the "on" label from column 4 replaces the "off"
                        // label from column 5.
                        str3 = str2;
                    }
                    addToggleTile(str, intValue, z, str3, new DelayedUpdate(intValue2, this, z));
                }
            } else {
                str.getClass();
                switch (str) {
                    case "wheel":
                        int findIndex = brightness.findIndex(269025536, Integer.MIN_VALUE);
                        // A negative level hides the tile. Level 0 shows "Выкл", and a positive
                        // level N shows "Уровень N" with the tile drawn as active.
                        if (findIndex < 0) {
                            break;
                        } else {
                            addToggleTile(str, R.drawable.ic_wheel_heat, findIndex > 0, findIndex > 0 ? "Уровень " + findIndex : "Выкл", new SettingsRunnable(this, 1));
                            break;
                        }
                    case "brightness":
                        VerticalSliderView verticalSliderViewBrightnessTile = brightnessTile(statusBar);
                        if (verticalSliderViewBrightnessTile == null) {
                            break;
                        } else {
                            verticalSliderViewBrightnessTile.touchListener = new FlagConsumer(this, 1);
                            // Sliders take a 1x2 span, the multi-choice rows take 3x1, and toggle
                            // tiles take 1x1.
                            tileGrid.addSpanView(verticalSliderViewBrightnessTile, 1, 2);
                            break;
                        }
                    case "climate":
                        boolean climateOn = brightness.isEnabled(268501248, Integer.MIN_VALUE);
                        addToggleTile(str, R.drawable.ic_fan, climateOn, climateOn ? "Вкл" : "Выкл", new SettingsRunnable(this, 3));
                        break;
                    case "esc":
                        int iIntValue = brightness.getCachedValue(537002752, Integer.MIN_VALUE);
                        addToggleTile(str, R.drawable.ic_collision, iIntValue == 1, iIntValue == 1 ? "Включён" : "Выключен", new FlagTask(1, this, iIntValue == 1));
                        break;
                    case "trunk":
                        boolean zIsFeatureAvailable = brightness.isFeatureAvailable();
                        addToggleTile(str, R.drawable.ic_trunk, zIsFeatureAvailable, zIsFeatureAvailable ? "Открыт" : "Закрыт", new SettingsRunnable(this, 2));
                        break;
                    case "volume":
                        // volumeTile never returns null, so this tile is always drawn. The
                        // brightness tile above, by contrast, can be skipped.
                        VerticalSliderView verticalSliderViewVolumeTile = volumeTile(statusBar);
                        verticalSliderViewVolumeTile.touchListener = new FlagConsumer(this, 0);
                        tileGrid.addSpanView(verticalSliderViewVolumeTile, 1, 2);
                        break;
                    case "auto_brightness":
                        int iIntValue2 = brightness.getCachedValue(688062976, Integer.MIN_VALUE);
                        if (iIntValue2 < 0) {
                            break;
                        }
                        // Auto brightness counts as on only when the cached value equals
                        // 538247427, the same id that the day_mode tile lists third. A negative
                        // value hides the tile.
                        addToggleTile(str, R.drawable.ic_auto_brightness, iIntValue2 == 538247427, iIntValue2 == 538247427 ? "Вкл" : "Выкл", new FlagTask(0, this, iIntValue2 == 538247427));
                        break;
                    case "day_mode":
                        // The highlighted theme button is the one whose index equals the stored
                        // "gee_interface_theme", which defaults to 1. A stored value outside 0..2
                        // leaves all three buttons unhighlighted.
                        int iInt = statusBar.getSharedPreferences("home", 0).getInt("gee_interface_theme", 1);
                        String[] strArr = {"День", "Ночь", "Авто"};
                        int[] iArr = {0, 1, 2};
                        int[] iArr2 = {538247425, 538247426, 538247427};
                        LinearLayout linearLayout = new LinearLayout(statusBar);
                        linearLayout.setOrientation(1);
                        linearLayout.setPadding(SplitScreenUtils.floatDpToPx(statusBar, 22.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f));
                        linearLayout.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(statusBar, 30.0f), SplitScreenUtils.floatDpToPx(statusBar, 1.5f)));
                        linearLayout.addView(SplitScreenUtils.createTextView(statusBar, titleFor(str), 19.0f, SplitScreenUtils.accentColor, true), new LinearLayout.LayoutParams(-2, -2));
                        LinearLayout linearLayout2 = new LinearLayout(statusBar);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, 0, 1.0f);
                        layoutParams2.topMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                        linearLayout.addView(linearLayout2, layoutParams2);
                        while (i < 3) {
                            int i3 = iArr[i];
                            TextView textViewCreateActionLabel = SplitScreenUtils.createActionLabel(statusBar, strArr[i], 21.0f, new ActionRunnable2(this, iArr, i, iArr2, 0));
                            SplitScreenUtils.setRoundBackground(textViewCreateActionLabel, iInt == i3, 26.0f);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (i > 0) {
                                layoutParams.leftMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                            }
                            linearLayout2.addView(textViewCreateActionLabel, layoutParams);
                            i++;
                        }
                        tileGrid.addSpanView(linearLayout, 3, 1);
                        break;
                    case "drive_mode":
                        String[] strArr2 = {"Интелл.", "Eco", "Comfort", "Sport"};
                        int[] iArr3 = {570491158, 570491137, 570491138, 570491139};
                        int iIntValue3 = brightness.getCachedValue(570491136, Integer.MIN_VALUE);
                        // A negative cached drive mode hides the tile. A mode id that is not among
                        // the four listed still draws the tile, but with no button highlighted.
                        if (iIntValue3 < 0) {
                            break;
                        }
                        LinearLayout linearLayout3 = new LinearLayout(statusBar);
                        linearLayout3.setOrientation(1);
                        linearLayout3.setPadding(SplitScreenUtils.floatDpToPx(statusBar, 22.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f), SplitScreenUtils.floatDpToPx(statusBar, 18.0f));
                        linearLayout3.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(statusBar, 30.0f), SplitScreenUtils.floatDpToPx(statusBar, 1.5f)));
                        linearLayout3.addView(SplitScreenUtils.createTextView(statusBar, titleFor(str), 19.0f, SplitScreenUtils.accentColor, true), new LinearLayout.LayoutParams(-2, -2));
                        LinearLayout linearLayout4 = new LinearLayout(statusBar);
                        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, 0, 1.0f);
                        layoutParams4.topMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                        linearLayout3.addView(linearLayout4, layoutParams4);
                        for (int i4 = 0; i4 < 4; i4++) {
                            int i5 = iArr3[i4];
                            TextView textViewCreateActionLabel2 = SplitScreenUtils.createActionLabel(statusBar, strArr2[i4], 21.0f, new UiTask(this, i5, 1));
                            SplitScreenUtils.setRoundBackground(textViewCreateActionLabel2, iIntValue3 == i5, 26.0f);
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (i4 > 0) {
                                layoutParams3.leftMargin = SplitScreenUtils.floatDpToPx(statusBar, 12.0f);
                            }
                            linearLayout4.addView(textViewCreateActionLabel2, layoutParams3);
                        }
                        tileGrid.addSpanView(linearLayout3, 3, 1);
                        break;
                    case "apps":
                        addToggleTile(str, R.drawable.ic_recents, false, "Открыть", new SettingsRunnable(this, 4));
                        break;
                    case "settings":
                        addToggleTile(str, R.drawable.ic_settings, false, "Открыть", new SettingsRunnable(this, 5));
                        break;
                }
            }
        }
    }

    public void addToggleTile(String key, int iconRes, boolean active,
            String label, Runnable action) {
        GeeStatusBar context = statusBar;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(
                SplitScreenUtils.floatDpToPx(context, 22.0f), SplitScreenUtils.floatDpToPx(context, 20.0f),
                SplitScreenUtils.floatDpToPx(context, 18.0f), SplitScreenUtils.floatDpToPx(context, 18.0f));
        // State 3 marks an active tile and state 2 an idle one. The same idle state is used for
        // the clock row button and for notification rows.
        linearLayout.setBackground(new StateBackground(active ? 3 : 2, SplitScreenUtils.floatDpToPx(context, 30.0f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
        linearLayout.addView(SplitScreenUtils.createIcon(context, iconRes, SplitScreenUtils.idleTextColor), new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(context, 46.0f), SplitScreenUtils.floatDpToPx(context, 46.0f)));
        // A weight-1 spacer pushes the title and state label to the bottom of the tile.
        linearLayout.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1.0f));
        TextView titleView = SplitScreenUtils.createTextView(context, titleFor(key), 22.0f, SplitScreenUtils.idleTextColor, true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        TextView stateView = SplitScreenUtils.createTextView(context, label, 18.0f, active ? -637534209 : SplitScreenUtils.accentColor, false);
        stateView.setEllipsize(TextUtils.TruncateAt.END);
        SplitScreenUtils.applyTextTint(linearLayout, active);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-1, -2);
        stateParams.topMargin = SplitScreenUtils.floatDpToPx(context, 5.0f);
        linearLayout.addView(stateView, stateParams);
        // The spoken description combines the title and the current state, for example "Замки:
        // Закрыты".
        linearLayout.setContentDescription(titleFor(key) + ": " + label);
        linearLayout.setOnClickListener(new RunnableClickListener(action, 1));
        tileGrid.addSpanView(linearLayout, 1, 1);
    }

    public void refreshNotifications() {
        if (!shown) {
            return;
        }
        notificationList.removeAllViews();
        NotificationListenerService notificationListenerService = MediaAccessService.instance;
        // Without a connected listener service the list is left empty.
        if (notificationListenerService == null) {
            return;
        }

        ArrayList arrayList = new ArrayList();
        try {
            for (StatusBarNotification statusBarNotification : notificationListenerService.getActiveNotifications()) {
                Notification notification = statusBarNotification.getNotification();
                // A notification is kept only if all of these hold: it has a title or text; it
                // comes from another package; it is a clearable one if it comes from "android"; it
                // is not CATEGORY_TRANSPORT; it has no media session; and it does not have
                // FLAG_FOREGROUND_SERVICE (64).
                if ((!TextUtils.isEmpty(notification.extras.getCharSequence("android.title")) || !TextUtils.isEmpty(notification.extras.getCharSequence("android.text"))) && !statusBarNotification.getPackageName().equals(statusBar.getPackageName()) && (!"android".equals(statusBarNotification.getPackageName()) || statusBarNotification.isClearable()) && !"transport".equals(notification.category) && !notification.extras.containsKey("android.mediaSession") && (notification.flags & 64) == 0) {
                    arrayList.add(statusBarNotification);
                }
            }
        } catch (RuntimeException ignored) {
            // Leave the notification list empty when the active notifications cannot be read.
            return;
        }
        // With nothing to show, no header and no "Очистить" button are added, and the list stays
        // empty.
        if (arrayList.isEmpty()) {
            return;
        }

        arrayList.sort(new SortComparator(1));
        GeeStatusBar context = statusBar;
        LinearLayout linearLayoutHeader = new LinearLayout(context);
        linearLayoutHeader.setGravity(16);
        linearLayoutHeader.addView(SplitScreenUtils.createTextView(context, "Уведомления", 22.0f, SplitScreenUtils.idleTextColor, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView clearAllButton = SplitScreenUtils.createActionLabel(context, "Очистить", 18.0f, new DispatchRunnable(this, notificationListenerService, 6));
        clearAllButton.setPadding(SplitScreenUtils.floatDpToPx(context, 20.0f), 0, SplitScreenUtils.floatDpToPx(context, 20.0f), 0);
        linearLayoutHeader.addView(clearAllButton, new LinearLayout.LayoutParams(-2, SplitScreenUtils.floatDpToPx(context, 48.0f)));
        notificationList.addView(linearLayoutHeader, new LinearLayout.LayoutParams(-1, -2));

        // At most 6 notifications are drawn, in the order set by the sort above. The header's
        // clear action gets the listener service, not just the rows that are shown.
        for (int i6 = 0; i6 < Math.min(6, arrayList.size()); i6++) {
            ViewGroup notificationList = this.notificationList;
            StatusBarNotification statusBarNotification2 = (StatusBarNotification) arrayList.get(i6);
            Notification notification2 = statusBarNotification2.getNotification();
            LinearLayout item = new LinearLayout(context);
            item.setGravity(16);
            item.setPadding(SplitScreenUtils.floatDpToPx(context, 20.0f), SplitScreenUtils.floatDpToPx(context, 16.0f), SplitScreenUtils.floatDpToPx(context, 10.0f), SplitScreenUtils.floatDpToPx(context, 16.0f));
            item.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(context, 26.0f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
            ImageView iconView = new ImageView(context);
            try {
                iconView.setImageDrawable(context.getPackageManager().getApplicationIcon(statusBarNotification2.getPackageName()));
            } catch (PackageManager.NameNotFoundException ignored) {
                // The icon stays empty when the package is not found.
            }
            item.addView(iconView, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 48.0f), SplitScreenUtils.floatDpToPx(context, 48.0f)));
            LinearLayout textStack = new LinearLayout(context);
            textStack.setOrientation(LinearLayout.VERTICAL);
            CharSequence titleText = notification2.extras.getCharSequence("android.title");
            CharSequence bodyText = notification2.extras.getCharSequence("android.text");
            // A row may have text but no title, and a null title is shown as an empty line.
            TextView titleView = SplitScreenUtils.createTextView(context, titleText == null ? "" : titleText.toString(), 19.0f, SplitScreenUtils.idleTextColor, true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            textStack.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
            if (!TextUtils.isEmpty(bodyText)) {
                TextView bodyView = SplitScreenUtils.createTextView(context, bodyText.toString(), 17.0f, SplitScreenUtils.accentColor, false);
                bodyView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
                bodyParams.topMargin = SplitScreenUtils.floatDpToPx(context, 4.0f);
                textStack.addView(bodyView, bodyParams);
            }
            LinearLayout.LayoutParams textStackParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            textStackParams.leftMargin = SplitScreenUtils.floatDpToPx(context, 18.0f);
            item.addView(textStack, textStackParams);
            // The dismiss button appears only for clearable notifications. Tapping the row itself
            // is handled separately below.
            if (statusBarNotification2.isClearable()) {
                TextView dismissButton = SplitScreenUtils.createTextView(context, "✕", 22.0f, SplitScreenUtils.accentColor, true);
                dismissButton.setGravity(17);
                dismissButton.setContentDescription("Убрать уведомление");
                dismissButton.setOnClickListener(new ClickHandler(this, notificationListenerService, statusBarNotification2, 0));
                item.addView(dismissButton, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 56.0f), SplitScreenUtils.floatDpToPx(context, 56.0f)));
            }
            item.setOnClickListener(new ActionListener(this, notification2, notificationListenerService, statusBarNotification2, 0));
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
            itemParams.topMargin = SplitScreenUtils.floatDpToPx(context, 12.0f);
            item.setLayoutParams(itemParams);
            notificationList.addView(item);
        }
    }

    /**
     * Returns the tile keys to draw, in display order. The order comes from the "shade_tiles_car"
     * preference, not from the order of TILE_KEYS.
     */
    public static ArrayList selectedTiles(SharedPreferences preferences) {
        ArrayList arrayList = new ArrayList();
        List listAsList = Arrays.asList(TILE_KEYS);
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
        String strReplaceAll = value.replace("esc,", "").replace(",esc", "");
        if (strReplaceAll.contains("trunk")) {
            strReplaceAll = strReplaceAll.replace("trunk", "trunk,esc");
        } else {
            strReplaceAll = strReplaceAll + ",esc";
        }
        // Keys missing from TILE_KEYS and repeated keys are dropped, and the first occurrence
        // keeps its place. An empty stored value becomes ",trunk,esc", and the empty first piece
        // is dropped here, which leaves only trunk and esc.
        for (String key : strReplaceAll.split(",")) {
            if (listAsList.contains(key) && !arrayList.contains(key)) {
                arrayList.add(key);
            }
        }
        return arrayList;
    }

    /**
     * TILE_TABLE titles come first, then the tiles that are not in the table. An unknown key is
     * returned unchanged as its own title.
     */
    public static String titleFor(String key) {
        Object[][] objArr = TILE_TABLE;
        int length = objArr.length;
        for (int i = 0; i < length; i++) {
            Object[] objArr2 = objArr[i];
            if (objArr2[0].equals(key)) {
                return (String) objArr2[1];
            }
        }
        if ("trunk".equals(key)) {
            return "Багажник";
        }
        if ("esc".equals(key)) {
            return "Спорт ESC";
        }
        key.getClass();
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

    public static VerticalSliderView volumeTile(GeeStatusBar context) {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        // The setting holds a 0..63 level, with 0 used when it is absent. It is kept in a
        // one-element array so the value listener and the release action share the same slot. A
        // write by one is what the other reads.
        int[] iArr = {Settings.System.getInt(context.getContentResolver(), "android.car.VOLUME_GROUP/0", 0)};
        VerticalSliderView view = new VerticalSliderView(context, R.drawable.ic_volume_up, titleFor("volume"));
        // The level is mapped to 0..1 and clamped. For example 42 becomes 42 / 63 ≈ 0.667, and a
        // stored 80 is clamped to 1.0.
        view.value = Math.max(0.0f, Math.min(1.0f, iArr[0] / 63.0f));
        view.invalidate();
        view.scale = 2.0f;
        view.valueListener = new EventConsumer(iArr, audioManager, 0);
        view.releaseAction = new DispatchRunnable(iArr, context, 7);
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
        Float valueFloat = (Float) carController.customValues.get(ClimateController.packKey(688063744, Integer.MIN_VALUE));
        if (carController.carFunction != null) {
            try {
                valueFloat = carController.carFunction.getCustomizeFunctionValue(688063744, Integer.MIN_VALUE);
                carController.customValues.put(ClimateController.packKey(688063744, Integer.MIN_VALUE), valueFloat);
            } catch (RuntimeException e) {
                Log.w("GeeClimate", "Cannot read the screen brightness", e);
            }
        }
        // Raw brightness runs from 0 to 15, so 12 becomes 0.8. A null or out-of-range value yields
        // NaN, and then no tile is returned.
        float f3 = (valueFloat == null || valueFloat.floatValue() < 0.0f || valueFloat.floatValue() > 15.0f) ? Float.NaN : valueFloat.floatValue() / 15.0f;
        if (Float.isNaN(f3)) {
            return null;
        }
        VerticalSliderView view = new VerticalSliderView(context, R.drawable.ic_brightness, titleFor("brightness"));
        view.value = Math.max(0.0f, Math.min(1.0f, f3));
        view.invalidate();
        view.valueListener = new DispatchConsumer(0, carController);
        return view;
    }
}
