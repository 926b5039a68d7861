/*
 * Builds and runs the home screen in code: stacked wallpaper layers (image, animated image or
 * video), a paged widget board, page dots, an edit toolbar and an empty-desk hint. Widget
 * placement lives in widgetItems, one ViewportState per widget with dp position, size and page,
 * saved as a JSON array under "widgets". rebuildLayout reads the grid from the laid-out board,
 * reflows the items onto it, and rebuilds the page views, reusing each widget's content view from
 * widgetViews. Built-in widgets use negative ids and app widgets use the WidgetHost's ids. The
 * lifecycle methods manage listening, timers, receivers, vendor service bindings and the close
 * actions that dismiss what home opened.
 */
package com.renverix.atlaslauncher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.ActionClickListener3;
import app.launcher.ActionClickListener4;
import app.launcher.ActionRunnable3;
import app.launcher.AppEntry;
import app.launcher.AsyncJob;
import app.launcher.ClickDispatcher;
import app.launcher.ClickHandler;
import app.launcher.ClimateController;
import app.launcher.ClimateListener;
import app.launcher.ClimatePanel;
import app.launcher.CollatorComparator;
import app.launcher.DismissListener;
import app.launcher.DispatchConsumer;
import app.launcher.DockDragListener;
import app.launcher.DockLongClickListener;
import app.launcher.EventConsumer;
import app.launcher.GraphicsUtils;
import app.launcher.GridLayoutSpec;
import app.launcher.HomeActionTask;
import app.launcher.HomeClickHandler;
import app.launcher.HomeReceiver;
import app.launcher.HomeServiceConnection;
import app.launcher.ItemFieldExtractor;
import app.launcher.ItemMatcher;
import app.launcher.LauncherWidgetAdapter;
import app.launcher.LayoutChangeListener;
import app.launcher.MediaPanel;
import app.launcher.MultiComparator;
import app.launcher.OverlayManager;
import app.launcher.PagingScrollView;
import app.launcher.PowerCallbackBinder;
import app.launcher.PrefsChangeListener;
import app.launcher.SizeLimitingDecodeListener;
import app.launcher.SplitScreenUtils;
import app.launcher.SwipePagerLayout;
import app.launcher.TapInterceptLayout;
import app.launcher.VideoTextureView;
import app.launcher.ViewportState;
import app.launcher.WeatherWidget;
import app.launcher.WidgetDragListener;
import app.launcher.WidgetHost;
import app.launcher.WidgetLayouts;
import app.launcher.WidgetMenuClickListener;
import app.launcher.WidgetPreviewLoader;
import app.launcher.WidgetSizeFunction;

import com.geely.geelauncher.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's home screen: the wallpaper, the widget board (pages of built-in and app widgets
 * on a dp grid), the dock, edit mode, the widget picker, the windows dialog and the vendor service
 * bindings.
 */
public final class HomeActivity extends Activity implements ClimateListener {
    // Theme colours; SplitScreenUtils.applyTheme rewrites them. The start values are its default
    // (dark UI) branch.
    public static int navBarColor = Color.rgb(5, 17, 34);
    /**
     * Like navBarColor, these are static, so views built after applyTheme pick up the current
     * palette.
     */
    public static int panelColor = Color.argb(220, 9, 26, 47);
    public static int buttonColor = Color.argb(224, 27, 47, 73);
    public static int accentColor = Color.rgb(46, 150, 246);
    public static int lightTextColor = Color.rgb(250, 252, 255);
    public static int hintTextColor = Color.rgb(188, 204, 224);
    public static int darkTileColor = Color.rgb(35, 37, 40);
    public static int rippleTileColor = Color.rgb(64, 67, 71);
    public static int iconTextColor = Color.rgb(241, 242, 244);
    public static int mutedTextColor = Color.rgb(196, 199, 202);

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so an older activity
     * destroyed late never wipes a newer one's reference.
     */
    public static HomeActivity instance;
    /**
     * The shared launchable-app list. Null means the next reader must query the package manager,
     * which AllAppsActivity forces after returning from outside screens.
     */
    public static List<AppEntry> appsCache;
    /**
     * Parallel to builtInWallpaperNames: name i belongs to resource i.
     */
    public static final int[] builtInWallpapers = {R.drawable.wallpaper_gee_aurora};
    public static final String[] builtInWallpaperNames = {"Аврора"};
    /** Largest slideshow interval per unit: power-on (unused), minutes, hours. */
    public static final int[] slideshowUnits = {1, 60, 24};
    /** The stock media widget whose source list opens in a popup. */
    public static final ComponentName mediaWidgetComponent =
            new ComponentName("com.geely.mediawidget", "com.geely.mediawidget.SourceListWidgetProvider");
    /** Must never change, or the bound app-widget ids are orphaned. */
    public static final int HOST_ID = 1024;
    /** Plainest explicit intents for the vendor services, named after their binder descriptors. */
    public static final String DIM_SERVICE = "com.autolink.diminteraction.IDIMKey";
    public static final String POWER_SERVICE = "com.autolink.adapterbinder.IPowerService";

    /**
     * One thread, used from onCreate for a start-up task. onDestroy interrupts it with
     * shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Two threads shared by the wallpaper decode jobs and the video view. onDestroy stops them
     * with shutdownNow.
     */
    public final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    public SharedPreferences prefs;
    public ImageView wallpaperOverlay;
    public ImageView wallpaperView;
    public VideoTextureView videoView;
    public SwipePagerLayout widgetBoard;
    public LinearLayout pageIndicator;
    public LinearLayout editToolbar;
    /** Shown on an empty desk: the same two buttons as the edit toolbar's. */
    public LinearLayout emptyHint;
    public View placeholderView;
    /**
     * One FrameLayout per page, in board order. rebuildLayout grows or trims the list to the page
     * count.
     */
    public final ArrayList<FrameLayout> pages = new ArrayList<>();
    /**
     * Index into pages. rebuildLayout and scrollToPage always clamp it to the existing pages.
     */
    public int currentPage;
    /**
     * Persisted as widgets_hidden by setWidgetsHidden and restored in onCreate without animation.
     */
    public boolean widgetsHidden;
    public long lastEventTime;

    public final ArrayList<ViewportState> widgetItems = new ArrayList<>();
    /**
     * The same list object as widgetItems, not a copy, so a change made through either name is
     * seen through both.
     */
    public final ArrayList<ViewportState> placedItems = widgetItems;
    /**
     * The initial size per provider, computed once by WidgetSizeFunction and reused for later
     * additions from the same provider.
     */
    public final HashMap<ComponentName, Point> widgetSizeCache = new HashMap<>();
    /** Content view per widget id, kept across relayouts. */
    public final HashMap<Integer, View> widgetViews = new HashMap<>();
    /**
     * The JSON last written by saveWidgets or read by loadWidgets. Null means nothing was ever
     * saved, which is what lets rebuildLayout add the default widgets.
     */
    public String savedWidgets;
    public boolean editingWidgets;

    public WidgetHost widgetHost;
    public AppWidgetManager widgetManager;
    /**
     * An allocated widget id awaiting bind or configuration. 0 means none. It is either handed to
     * a placed item or deleted by cancelPendingWidget.
     */
    public int pendingWidgetId;
    public PopupWindow popupWindow;

    public FrameLayout dockView;
    public PagingScrollView dockScroll;
    public LinearLayout dockRow;
    /**
     * Holds flattened component strings, matched against ComponentName.flattenToString in
     * findAppEntry.
     */
    public final ArrayList<String> favoritePackages = new ArrayList<>();
    /**
     * Seeded from appsCache in onCreate. findAppEntry searches it for the dock.
     */
    public final ArrayList<AppEntry> appEntries = new ArrayList<>();
    public String pendingTag;

    public String wallpaperUri;
    public String wallpaperVideo;
    public int wallpaperChangeCount;
    public int wallpaperResumeCount;
    public ValueAnimator wallpaperAnimator;
    public Drawable animatedWallpaper;

    public boolean homeHandled;
    public boolean stockHomeOpened;
    /**
     * Runnables that dismiss what home opened. runCloseActions empties the list before running
     * them.
     */
    public final ArrayList<Runnable> closeActions = new ArrayList<>();
    /**
     * An alias of closeActions, so dialogs registered here are dismissed by runCloseActions too.
     */
    public final ArrayList<Runnable> dialogDismissActions = closeActions;

    /**
     * Track whether the bind calls succeeded, so onDestroy unbinds only what is bound.
     */
    public boolean dimServiceBound;
    public long lastBindTime;
    public boolean bootReportDisabled;
    public boolean powerServiceBound;
    /**
     * The power service's binder while connected, null otherwise. callPowerService refuses to run
     * without it.
     */
    public IBinder powerService;
    public final PowerCallbackBinder powerCallback = new PowerCallbackBinder(this);
    public final HomeServiceConnection dimConnection = new HomeServiceConnection(this, 0);
    public final HomeServiceConnection powerConnection = new HomeServiceConnection(this, 1);

    public final PrefsChangeListener prefsListener = new PrefsChangeListener(this, 1);
    /**
     * Index 0 receives package changes, 1 volume, 2 Wi-Fi, Bluetooth and hotspot, and 3 the theme
     * change, as registered in onCreate. onDestroy unregisters all four.
     */
    public final HomeReceiver[] receivers = {new HomeReceiver(this, 0), new HomeReceiver(this, 1),
            new HomeReceiver(this, 2), new HomeReceiver(this, 3)};
    /**
     * Single instances, so removeCallbacks can cancel exactly the posted copy of each.
     */
    public final HomeActionTask slideshowTask = new HomeActionTask(this, 3);
    public final HomeActionTask longPressTask = new HomeActionTask(this, 4);
    public final HomeActionTask hideIndicatorTask = new HomeActionTask(this, 1);
    /**
     * Raw screen coordinates of the last ACTION_DOWN. The long-press timer measures movement from
     * them.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Snapshot of the theme at creation. onResume recreates the activity when either value no
     * longer matches.
     */
    public boolean themeDark;
    public int themePalette;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyTheme runs first because it rewrites the colour statics that the window and views
        // read below.
        SplitScreenUtils.applyTheme(this);
        themeDark = SplitScreenUtils.isDarkTheme;
        themePalette = SplitScreenUtils.accentPalette(this);
        prefs = getSharedPreferences("home", Context.MODE_PRIVATE);
        Window window = getWindow();
        // Drawing behind a transparent status bar, with a layout that stays stable, lets the
        // wallpaper fill the screen. applyWindowInsets later pads the board down from the top.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(navBarColor);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        widgetManager = AppWidgetManager.getInstance(this);
        // The host id is the fixed HOST_ID, so widget ids bound in earlier runs stay attached to
        // this host.
        widgetHost = new WidgetHost(this, HOST_ID);
        // An activity recreated within the boot window must not report boot a second time.
        bootReportDisabled = savedInstanceState != null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Children are stacked in the order they are added: overlay image, wallpaper image, video,
        // board, dots, toolbar and hint. Each later one draws over the earlier ones.
        wallpaperOverlay = new ImageView(this);
        wallpaperOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(wallpaperOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wallpaperView = new ImageView(this);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        wallpaperView.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        root.addView(wallpaperView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoView = new VideoTextureView(this, backgroundExecutor, new HomeActionTask(this, 14),
                new HomeActionTask(this, 15));
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        widgetBoard = new SwipePagerLayout(this, this);
        widgetBoard.setOnClickListener(new HomeClickHandler(this, 4));
        widgetBoard.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));
        // A hidden view kept inside the board. rebuildLayout re-adds the pages at indexes 0..n-1
        // and then brings this view to the front.
        placeholderView = new View(this);
        placeholderView.setVisibility(View.GONE);
        widgetBoard.addView(placeholderView);
        root.addView(widgetBoard, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pageIndicator = new LinearLayout(this);
        pageIndicator.setGravity(Gravity.CENTER);
        pageIndicator.setVisibility(View.GONE);
        // The page dots get a fixed 24 dp strip along the bottom edge.
        root.addView(pageIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(24), Gravity.BOTTOM));
        editToolbar = new LinearLayout(this);
        editToolbar.setGravity(Gravity.CENTER);
        editToolbar.setVisibility(View.GONE);
        editToolbar.setBackground(createRoundedBackground(panelColor, 0, 24));
        addButtonTo(editToolbar, "Добавить виджет", new HomeClickHandler(this, 1));
        addButtonTo(editToolbar, "Настройки", new HomeClickHandler(this, 2));
        addButtonTo(editToolbar, "Готово", new HomeClickHandler(this, 7));
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(56), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        toolbarParams.topMargin = dp(8);
        root.addView(editToolbar, toolbarParams);
        emptyHint = new LinearLayout(this);
        emptyHint.setGravity(Gravity.CENTER);
        emptyHint.setVisibility(View.GONE);
        emptyHint.setBackground(createRoundedBackground(panelColor, 0, 24));
        emptyHint.setPadding(dp(12), dp(12), dp(12), dp(12));
        addButtonTo(emptyHint, "Добавить виджет", new HomeClickHandler(this, 6));
        addButtonTo(emptyHint, "Настройки", new HomeClickHandler(this, 5));
        root.addView(emptyHint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // Set only after the views exist, so code reaching the activity through instance finds
        // them built.
        instance = this;
        ClimateController.getInstance(this).addListener(this);

        // Favorites and layout are read before the board is laid out. getGridMetrics is null until
        // then, so the first rebuildLayout waits for the board's layout.
        loadFavorites(prefs);
        loadWidgets();
        widgetsHidden = prefs.getBoolean("widgets_hidden", false);
        // Restored directly rather than animated, so hidden widgets do not flash in at start.
        widgetBoard.setAlpha(widgetsHidden ? 0f : 1f);
        // Reuses a list already loaded elsewhere, so the dock can show icons before any fresh
        // query.
        if (appsCache != null) appEntries.addAll(appsCache);
        executor.execute(new HomeActionTask(this, 5));
        // Before the first layout this only sets the side padding, because updateWidgetMargins
        // posts a rebuild only for a laid-out board.
        updateWidgetMargins();
        applyWindowInsets();
        loadWallpaper();

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI and match a filter only when that scheme is
        // declared.
        packages.addDataScheme("package");
        registerReceiver(receivers[0], packages);
        IntentFilter volume = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        volume.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
        registerReceiver(receivers[1], volume);
        IntentFilter links = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        links.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        links.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        links.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        links.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        links.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        links.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(receivers[2], links);
        registerReceiver(receivers[3], new IntentFilter("com.geely.geelauncher.THEME_CHANGED"));

        bindDimService();
        widgetBoard.postDelayed(new HomeActionTask(this, 10), 1500L);
        widgetBoard.postDelayed(new HomeActionTask(this, 11), 3000L);
        // Starts or stops the gesture service to match the saved setting.
        updateGestureService();
        GeeStatusBar.sync(this);
        // A creating intent can ask for the windows dialog directly, as onNewIntent also handles.
        if (getIntent().getBooleanExtra("open_windows", false)) showWindowsDialog();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Widget updates are received only between onStart and onStop, where listening stops
        // again.
        widgetHost.startListening();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SplitScreenUtils.applyTheme(this);
        // A theme or palette change while away rebuilds the activity. The return skips the rest,
        // since recreate builds everything again.
        if (themeDark != SplitScreenUtils.isDarkTheme || themePalette != SplitScreenUtils.accentPalette(this)) {
            recreate();
            return;
        }
        // Rescheduled on every resume, because onPause removed the pending change.
        startSlideshowTimer();
        // onPause released the video, so playback is enabled and restarted here.
        videoView.enabled = true;
        videoView.startPlayback();
        widgetBoard.postDelayed(new HomeActionTask(this, 0), 400L);
        widgetBoard.postDelayed(new HomeActionTask(this, 9), 400L);
    }

    @Override
    public final void onPause() {
        // Both timers are cancelled, so no slideshow change or edit-mode long press fires while
        // home is not in front.
        widgetBoard.removeCallbacks(slideshowTask);
        widgetBoard.removeCallbacks(longPressTask);
        wallpaperResumeCount++;
        // Releases the video while paused. loadWallpaper or onResume start it again.
        videoView.release();
        super.onPause();
    }

    @Override
    public final void onStop() {
        widgetHost.stopListening();
        // The next Home press after returning counts as arriving from elsewhere, which unhides
        // widgets rather than toggling them.
        homeHandled = false;
        // Anything home opened, such as its dialogs, is dismissed once home is no longer visible.
        runCloseActions();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        ClimateController.getInstance(this).listeners.remove(this);
        for (HomeReceiver receiver : receivers) unregisterReceiver(receiver);
        if (dimServiceBound) unbindService(dimConnection);
        if (powerServiceBound) unbindService(powerConnection);
        // Reset after unbinding, so no later unbind runs for a connection already released.
        dimServiceBound = powerServiceBound = false;
        // shutdownNow interrupts running tasks and drops queued ones.
        executor.shutdownNow();
        backgroundExecutor.shutdownNow();
        videoView.release();
        if (wallpaperAnimator != null) wallpaperAnimator.cancel();
        runCloseActions();
        if (popupWindow != null) popupWindow.dismiss();
        // Only clears the reference if no newer activity has replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The windows request opens the dialog and leaves edit mode, pages and popups as they are.
        if (intent.getBooleanExtra("open_windows", false)) {
            showWindowsDialog();
            return;
        }
        // A Home press: close what home opened and leave edit mode.
        runCloseActions();
        // A popup left from an earlier action is dismissed and forgotten.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (editingWidgets) setEditMode(false);
        // If home already handled a Home press, the first press returns to page 0, and on page 0
        // it toggles the widgets when hide_widgets_panel_home is on. Arriving from another app
        // only unhides hidden widgets.
        if (homeHandled) {
            if (currentPage != 0) scrollToPage(0);
            else if (prefs.getBoolean("hide_widgets_panel_home", false)) setWidgetsHidden(!widgetsHidden);
        } else if (widgetsHidden) {
            setWidgetsHidden(false);
        }
        // A reset or restored layout is re-read.
        if (!TextUtils.equals(savedWidgets, prefs.getString("widgets", null))) {
            // TextUtils.equals treats two nulls as equal, so a layout that is missing on both
            // sides causes no reload.
            loadWidgets();
            rebuildLayout();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the configure activity started in startWidgetConfigure. On failure,
        // requests 1 and 2 give the pending widget id back to the host.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) widgetBoard.post(new HomeActionTask(this, 13));
                else cancelPendingWidget();
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // A provider that vanished during configuration leaves the Optional empty, and
                    // nothing is added.
                    Optional.ofNullable(widgetManager.getAppWidgetInfo(pendingWidgetId))
                            .ifPresent(new DispatchConsumer(2, this));
                } else {
                    cancelPendingWidget();
                }
                break;
            case 4:
                rebuildLayout();
                break;
            case 5:
                if (resultCode != RESULT_OK) {
                    // A failed request 5 deletes the id stored under source_list_widget and
                    // removes the key, so no stale id stays recorded.
                    int id = prefs.getInt("source_list_widget", 0);
                    if (id != 0) widgetHost.deleteAppWidgetId(id);
                    prefs.edit().remove("source_list_widget").apply();
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // The launcher never finishes.
        if (editingWidgets) setEditMode(false);
        else if (currentPage != 0) scrollToPage(0);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // The long-press timer for edit mode: a finger held still on the board, outside views
        // with their own long press, for edit_long_press_delay.
        switch (event.getActionMasked()) {
            // Each new touch cancels a pending long press. A new one is armed only outside edit
            // mode, with widgets visible, and not over a view that handles its own long press.
            case MotionEvent.ACTION_DOWN:
                widgetBoard.removeCallbacks(longPressTask);
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                if (!editingWidgets && !widgetsHidden
                        && !hasLongClickableAt(widgetBoard, (int) touchDownX, (int) touchDownY)) {
                    // The setting is in seconds, and 0 or less uses the system long-press timeout.
                    // For example, 2 gives 2000 ms.
                    int delay = prefs.getInt("edit_long_press_delay", 0);
                    widgetBoard.postDelayed(longPressTask,
                            delay <= 0 ? ViewConfiguration.getLongPressTimeout() : delay * 1000L);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving farther than the touch slop from the down point, measured in raw
                // coordinates, cancels the pending long press.
                int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                if (Math.hypot(event.getRawX() - touchDownX, event.getRawY() - touchDownY) > slop) {
                    widgetBoard.removeCallbacks(longPressTask);
                }
                break;
            // A second finger, a lift or a cancel all end the wait.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                widgetBoard.removeCallbacks(longPressTask);
                break;
        }
        // The event is always passed on. The timer only watches and never consumes touches.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Children are checked from the last-drawn down, against their on-screen visible rectangles
     * and raw coordinates. The search descends into groups until some view under the point is
     * long-clickable.
     */
    public static boolean hasLongClickableAt(ViewGroup group, int x, int y) {
        Rect rect = new Rect();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || !child.getGlobalVisibleRect(rect) || !rect.contains(x, y)) continue;
            if (child.isLongClickable()) return true;
            if (child instanceof ViewGroup && hasLongClickableAt((ViewGroup) child, x, y)) return true;
        }
        return false;
    }

    /** The edit-mode long press fired: the board's own touch is cancelled and editing starts. */
    public static void cancelLongPress(HomeActivity a) {
        if (a.editingWidgets || a.isDestroyed()) return;
        long now = SystemClock.uptimeMillis();
        // The board and its children receive a cancel, so presses, scrolls or drags they had
        // started end before edit mode rebuilds the layout.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        a.widgetBoard.dispatchTouchEvent(cancel);
        cancel.recycle();
        a.widgetBoard.cancelLongPress();
        // Constant 0 is HapticFeedbackConstants.LONG_PRESS.
        a.widgetBoard.performHapticFeedback(0);
        a.setEditMode(true);
    }

    public final void runCloseActions() {
        // The list is copied and cleared before running, so actions that register new close
        // actions or call this again do not change the list being iterated.
        ArrayList<Runnable> actions = new ArrayList<>(closeActions);
        closeActions.clear();
        for (Runnable action : actions) action.run();
    }

    public final int dp(int v) {
        // Rounded, so at density 1.5, dp(28) is 42 px and dp(5) is 8 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    public final int pxToDp(float px) {
        // The inverse of dp, also rounded: 42 px at density 1.5 gives 28 dp.
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    public final Drawable createRoundedBackground(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke colour of 0 means no border. Any other colour draws a 2 dp border.
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    public final void addButtonTo(LinearLayout row, String label, View.OnClickListener listener) {
        TextView button = chromeButton(label, listener);
        button.setPadding(dp(20), 0, dp(20), 0);
        // wideButton's params replace the 36 dp square that chromeButton set, giving a text-wide,
        // 48 dp high button.
        row.addView(button, wideButton());
    }

    public static void invalidateTree(View v) {
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) invalidateTree(group.getChildAt(i));
        }
    }

    /** True if a view under (x, y) in pager coordinates can scroll against the finger. */
    public static boolean canScrollAt(ViewGroup group, float x, float y, float dx) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            float localX = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
            float localY = y + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (localX < 0 || localY < 0 || localX >= child.getWidth() || localY >= child.getHeight()) continue;
            if (child.canScrollHorizontally(dx > 0 ? -1 : 1)) return true;
            if (child instanceof ViewGroup && canScrollAt((ViewGroup) child, localX, localY, dx)) return true;
        }
        return false;
    }

    public static View createDrawerTile(HomeActivity a, View preview, String title, String subtitle) {
        LinearLayout tile = new LinearLayout(a);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
        tile.setBackground(a.createRoundedBackground(panelColor, 0, 20));
        // The preview gets the full tile width and a fixed 120 dp height, above the two
        // single-line texts.
        tile.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(120)));
        TextView titleView = new TextView(a);
        titleView.setText(title);
        titleView.setTextSize(16f);
        titleView.setTextColor(lightTextColor);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(titleView);
        TextView subtitleView = new TextView(a);
        subtitleView.setText(subtitle);
        subtitleView.setTextSize(12f);
        subtitleView.setTextColor(hintTextColor);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(subtitleView);
        return tile;
    }

    public static View buildLabelTile(HomeActivity a, String text) {
        TextView label = new TextView(a);
        label.setText(text);
        label.setTextSize(26f);
        label.setTextColor(lightTextColor);
        label.setGravity(Gravity.CENTER);
        label.setBackground(a.createRoundedBackground(darkTileColor, 0, 16));
        return label;
    }

    public final View wrapTile(LinearLayout content) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(createRoundedBackground(darkTileColor, 0, 16));
        // The content gets a fixed 240 × 80 dp box, centred in the rounded frame.
        frame.addView(content, new FrameLayout.LayoutParams(dp(240), dp(80), Gravity.CENTER));
        return frame;
    }

    public final Point getWidgetPadding(AppWidgetProviderInfo info) {
        Rect r = AppWidgetHostView.getDefaultPaddingForWidget(this, info.provider, null);
        // Default padding is summed per axis and turned into dp, ready to add to a provider's
        // minimum sizes.
        return new Point(pxToDp(r.left + r.right), pxToDp(r.top + r.bottom));
    }

    public final void showWidgetPicker() {
        // A copy is sorted, so the list held by the widget manager is left alone.
        List<AppWidgetProviderInfo> providers = new ArrayList<>(widgetManager.getInstalledProviders());
        PackageManager pm = getPackageManager();
        providers.sort(new MultiComparator(Collator.getInstance(), pm, 0));
        // previews[i] belongs to providers.get(i). Each loader fills its own slot and is handed
        // the adapter.
        Bitmap[] previews = new Bitmap[providers.size()];
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // getGridMetrics is passed as it is and can be null before the board's first layout.
        LauncherWidgetAdapter adapter = new LauncherWidgetAdapter(this, providers, previews, pm, getGridMetrics());
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(260));
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(12));
        grid.setPadding(dp(24), dp(24), dp(24), dp(24));
        grid.setBackground(createRoundedBackground(panelColor, 0, 28));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new WidgetMenuClickListener(this, dialog, providers));
        dialog.setContentView(grid);
        // The previews load on the picker's own workers, which stop when the picker closes.
        ExecutorService previewLoader = Executors.newFixedThreadPool(2);
        dialog.setOnDismissListener(new DismissListener(0, previewLoader));
        // Registering the dismiss means a Home press or onStop closes the picker, and its dismiss
        // listener then handles the preview workers.
        dialogDismissActions.add(dialog::dismiss);
        dialog.show();
        for (int i = 0; i < providers.size(); i++) {
            previewLoader.execute(new WidgetPreviewLoader(this, providers, i, dp(150), previews, adapter));
        }
    }

    /**
     * In Java the remainder keeps the dividend's sign. For kind -2 the ids -2, -12 and -22 match,
     * while -3 and 2 do not.
     */
    public static boolean isBuiltInWidget(int id, int kind) {
        // Further instances of a built-in kind get ids -10 and below that end in the kind's digit.
        return id == kind || (id <= -10 && id % 10 == kind);
    }

    public static boolean isSpecialId(int id, int kind) {
        return isBuiltInWidget(id, kind);
    }

    /**
     * item.scroll is the page index throughout this class.
     */
    public static ArrayList<ViewportState> filterByPage(List<ViewportState> items, int page) {
        ArrayList<ViewportState> result = new ArrayList<>();
        for (ViewportState item : items) if (item.scroll == page) result.add(item);
        return result;
    }

    /**
     * Out-of-grid spans are rejected first. Each occupied item is then turned into tiles, with its
     * position floored, and checked for rectangle overlap. For example, an item at column 2
     * spanning 3 covers columns 2..4, so a request at column 4 spanning 2 overlaps it.
     */
    public static boolean isCellFree(GridLayoutSpec g, int col, int row, int spanX, int spanY, List<ViewportState> occupied) {
        if (col < 0 || row < 0 || col + spanX > g.countX || row + spanY > g.countY) return false;
        for (ViewportState item : occupied) {
            int c = item.x / g.tileWidth;
            int r = item.y / g.tileHeight;
            int w = GridLayoutSpec.tilesFor(item.width, g.tileWidth, g.countX);
            int h = GridLayoutSpec.tilesFor(item.height, g.tileHeight, g.countY);
            if (col < c + w && c < col + spanX && row < r + h && r < row + spanY) return false;
        }
        return true;
    }

    /** The free cell nearest to (xDp, yDp) where the span fits, or null. */
    public static Point findFreeSpot(GridLayoutSpec g, int xDp, int yDp, int spanX, int spanY, List<ViewportState> occupied) {
        float wantCol = (float) xDp / g.tileWidth;
        float wantRow = (float) yDp / g.tileHeight;
        Point best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int row = 0; row + spanY <= g.countY; row++) {
            for (int col = 0; col + spanX <= g.countX; col++) {
                if (!isCellFree(g, col, row, spanX, spanY, occupied)) continue;
                double distance = Math.hypot(col - wantCol, row - wantRow);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Point(col, row);
                }
            }
        }
        return best;
    }

    public static Point canPlace(GridLayoutSpec g, int xDp, int yDp, int spanX, int spanY, List<ViewportState> occupied) {
        return findFreeSpot(g, xDp, yDp, spanX, spanY, occupied);
    }

    /**
     * Cell and span become dp by tile size. With 100 dp tiles, cell (2,1) with span 3×2 gives x
     * 200, y 100, w 300, h 200.
     */
    public static void placeItem(ViewportState item, GridLayoutSpec g, Point cell, int spanX, int spanY) {
        item.x = cell.x * g.tileWidth;
        item.y = cell.y * g.tileHeight;
        item.width = spanX * g.tileWidth;
        item.height = spanY * g.tileHeight;
    }

    public final GridLayoutSpec getGridMetrics() {
        int w = widgetBoard.getWidth() - widgetBoard.getPaddingLeft() - widgetBoard.getPaddingRight();
        int h = widgetBoard.getHeight() - widgetBoard.getPaddingTop() - widgetBoard.getPaddingBottom();
        // Null until the board has a size and its padding leaves room. Every caller must handle
        // that case.
        if (widgetBoard.getWidth() == 0 || widgetBoard.getHeight() == 0 || w <= 0 || h <= 0) return null;
        // Both inner sizes are passed in dp; GridLayoutSpec derives the tile sizes and counts from
        // them.
        return new GridLayoutSpec(pxToDp(w), pxToDp(h));
    }

    public final int uniqueWidgetId(int kind) {
        // The candidates are kind, kind − 10, kind − 20 and so on. With -2 and -12 in use, -22 is
        // returned. The list is finite, so a free id is always found.
        for (int id = kind; ; id = id == kind ? kind - 10 : id - 10) {
            boolean used = false;
            for (ViewportState item : widgetItems) used |= item.index == id;
            if (!used) return id;
        }
    }

    public static boolean hasMultiplePages(HomeActivity a) {
        return a.prefs.getBoolean("multiple_desktop_pages", multipleDesktopsDefault(a));
    }

    /** On, if the saved layout already uses a page after the first. */
    public static boolean multipleDesktopsDefault(Context c) {
        try {
            JSONArray array = new JSONArray(c.getSharedPreferences("home", Context.MODE_PRIVATE).getString("widgets", "[]"));
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject skips legacy bare-number entries, which carry no page.
                JSONObject object = array.optJSONObject(i);
                if (object != null && object.optInt("page", 0) > 0) return true;
            }
        } catch (JSONException ignored) {
            // An unreadable layout has no second page.
        }
        return false;
    }

    public final void saveWidgets() {
        JSONArray array = new JSONArray();
        try {
            for (ViewportState item : widgetItems) {
                array.put(new JSONObject().put("id", item.index).put("x", item.x).put("y", item.y)
                        .put("w", item.width).put("h", item.height).put("page", item.scroll).put("offset", item.offset));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Updated before writing, so the comparison in onNewIntent sees this write as the current
        // layout.
        savedWidgets = array.toString();
        prefs.edit().putString("widgets", savedWidgets).apply();
    }

    public final void loadWidgets() {
        widgetItems.clear();
        savedWidgets = prefs.getString("widgets", null);
        // With nothing saved the list stays empty and savedWidgets stays null. rebuildLayout then
        // adds the defaults.
        if (savedWidgets == null) return;
        try {
            JSONArray array = new JSONArray(savedWidgets);
            for (int i = 0; i < array.length(); i++) {
                // Legacy numeric entries get zero size and position, and no page.
                JSONObject object = array.optJSONObject(i);
                // Bare numbers are legacy id-only entries; they are placed by the next reflow.
                ViewportState item = object == null
                        ? new ViewportState(array.getInt(i), 0, 0, 0, 0)
                        : new ViewportState(object.getInt("id"), object.optInt("x"), object.optInt("y"),
                                object.optInt("w"), object.optInt("h"));
                if (object != null) {
                    item.scroll = object.optInt("page");
                    item.offset = object.optInt("offset");
                }
                // Only positive ids are app widgets. A provider that is gone has its id deleted
                // from the host, and its entry is dropped from the list.
                if (item.index > 0 && widgetManager.getAppWidgetInfo(item.index) == null) {
                    // The provider is gone.
                    widgetHost.deleteAppWidgetId(item.index);
                    continue;
                }
                widgetItems.add(item);
            }
        } catch (JSONException e) {
            // An unreadable layout leaves an empty list while savedWidgets stays non-null, so no
            // defaults are added.
            widgetItems.clear();
        }
    }

    /** The first-run layout: a clock at the top left and the dock along the bottom. */
    public final void addDefaultWidgets(GridLayoutSpec g) {
        // The clock takes 4×2 tiles at the top left, cut to the grid when the grid is smaller.
        ViewportState clock = new ViewportState(-2, 0, 0, 0, 0);
        placeItem(clock, g, new Point(0, 0), Math.min(4, g.countX), Math.min(2, g.countY));
        widgetItems.add(clock);
        // findDockSpot searches the items already in the list, so the dock avoids the clock. With
        // no room the dock is left out.
        ViewportState dock = findDockSpot(g);
        if (dock != null) widgetItems.add(dock);
    }

    public final void rebuildLayout() {
        GridLayoutSpec grid = getGridMetrics();
        // Nothing can be laid out before the board has a size. The board's layout listener leads
        // back here later.
        if (grid == null) return;
        boolean changed = false;
        // The defaults go in only on a true first run: nothing ever saved and nothing in memory.
        if (savedWidgets == null && widgetItems.isEmpty()) {
            addDefaultWidgets(grid);
            changed = true;
        }
        boolean multiple = hasMultiplePages(this);
        changed |= reflow(grid, multiple);
        int lastPage = 0;
        // lastPage is the largest value the extractor yields for any item, and it is used as the
        // last page index.
        for (Object page : widgetItems.stream().map(new ItemFieldExtractor()).toArray()) {
            lastPage = Math.max(lastPage, (Integer) page);
        }
        // With items on pages 0 and 1, multiple pages give 2 pages, or 3 while editing, the extra
        // one empty. Single-page mode always gives 1.
        int pageCount = multiple ? lastPage + 1 + (editingWidgets ? 1 : 0) : 1;
        // Every page is emptied and detached, then re-added at indexes 0..n-1, so pages sit before
        // the placeholder.
        for (FrameLayout page : pages) {
            page.removeAllViews();
            widgetBoard.removeView(page);
        }
        while (pages.size() < pageCount) pages.add(new FrameLayout(this));
        while (pages.size() > pageCount) pages.remove(pages.size() - 1);
        for (int i = 0; i < pages.size(); i++) widgetBoard.addView(pages.get(i), i, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Keeps the current page in range after pages were dropped.
        currentPage = Math.max(0, Math.min(pages.size() - 1, currentPage));
        // Drops cached views of widgets that are no longer in the list, so they are not reused or
        // kept alive.
        widgetViews.keySet().removeIf(id -> widgetItems.stream().noneMatch(item -> item.index == id));
        for (ViewportState item : widgetItems) {
            // Items on pages beyond the count, possible only in single-page mode, stay in the list
            // with their saved positions but get no view.
            if (item.scroll >= pages.size()) continue;
            View content = contentFor(item);
            if (content == null) continue;
            // A cached view may still sit in the old container, and a view can have only one
            // parent.
            if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
            FrameLayout container = new FrameLayout(this);
            container.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The container is sized and offset in px converted from the item's dp values, so
            // positions follow the grid.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(item.width), dp(item.height));
            params.leftMargin = dp(item.x);
            params.topMargin = dp(item.y);
            pages.get(item.scroll).addView(container, params);
            if (editingWidgets) addEditChrome(container, item, content);
        }
        placeholderView.bringToFront();
        // The hint shows only outside edit mode when the current page holds no item.
        emptyHint.setVisibility(editingWidgets || !filterByPage(widgetItems, currentPage).isEmpty() ? View.GONE : View.VISIBLE);
        applyPageTranslations();
        updateIndicatorDots();
        // The dock is refreshed only when its view is on screen.
        if (dockView != null && dockView.getParent() != null) rebuildDock();
        widgetBoard.post(new HomeActionTask(this, 21));
        widgetBoard.post(new HomeActionTask(this, 8));
        // Written only when defaults were added or reflow moved something.
        if (changed) saveWidgets();
    }

    /** Snaps every item to the grid and moves the ones that no longer fit; true if any moved. */
    public final boolean reflow(GridLayoutSpec g, boolean multiple) {
        boolean changed = false;
        ArrayList<ViewportState> placed = new ArrayList<>();
        // Iterates a copy, because dropping an item below changes widgetItems.
        for (ViewportState item : new ArrayList<>(widgetItems)) {
            // In single-page mode items beyond page 0 are skipped untouched, so they keep their
            // saved placement.
            if (!multiple && item.scroll > 0) continue;
            // max(1, …) gives zero-size legacy items one tile per axis.
            int spanX = GridLayoutSpec.tilesFor(Math.max(1, item.width), g.tileWidth, g.countX);
            int spanY = GridLayoutSpec.tilesFor(Math.max(1, item.height), g.tileHeight, g.countY);
            int col = item.x / g.tileWidth;
            int row = item.y / g.tileHeight;
            int page = item.scroll;
            // An item keeps its own cell when it has a size and that cell is free among the items
            // already placed on its page. Otherwise it takes the nearest free spot. Items earlier
            // in the list therefore win contested cells.
            Point cell = item.width > 0 && isCellFree(g, col, row, spanX, spanY, filterByPage(placed, page))
                    ? new Point(col, row) : findFreeSpot(g, item.x, item.y, spanX, spanY, filterByPage(placed, page));
            // With several pages, an item that fits nowhere moves to later pages, searching each
            // from the top left.
            while (cell == null && multiple) {
                page++;
                cell = findFreeSpot(g, 0, 0, spanX, spanY, filterByPage(placed, page));
            }
            // Reached only in single-page mode.
            if (cell == null) {
                // No room on the only page: the widget is dropped from the layout.
                widgetItems.removeIf(new ItemMatcher(item, 0));
                changed = true;
                continue;
            }
            int oldX = item.x, oldY = item.y, oldW = item.width, oldH = item.height, oldPage = item.scroll;
            placeItem(item, g, cell, spanX, spanY);
            item.scroll = page;
            // Any change to position, size or page is reported, so rebuildLayout saves the result.
            changed |= oldX != item.x || oldY != item.y || oldW != item.width || oldH != item.height || oldPage != page;
            placed.add(item);
        }
        return changed;
    }

    public final View contentFor(ViewportState item) {
        int id = item.index;
        // Reusing the content view keeps app widget host views and built-in panels alive across
        // relayouts, instead of creating them again.
        View cached = widgetViews.get(id);
        if (cached != null) return cached;
        View content;
        if (isBuiltInWidget(id, -2)) {
            content = WidgetLayouts.createClockView(this, item);
        } else if (id == -3) {
            content = createDock();
        } else if (isBuiltInWidget(id, -4)) {
            content = new LinearLayout(this);
            WidgetLayouts.populateVolume(this, content, item);
        } else if (isBuiltInWidget(id, -5)) {
            content = new LinearLayout(this);
            WidgetLayouts.populateConnectivity(this, content, item);
        } else if (isBuiltInWidget(id, -6)) {
            content = new ClimatePanel(this);
        } else if (isBuiltInWidget(id, -7)) {
            content = createClockTemperatureTile();
        } else if (isBuiltInWidget(id, -8)) {
            content = new MediaPanel(this);
        } else if (isBuiltInWidget(id, -9)) {
            content = new WeatherWidget(this);
        } else if (id > 0) {
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
            if (info == null) return null;
            AppWidgetHostView host = widgetHost.createView(this, id, info);
            // Tells the widget its size in dp. The cached view keeps this first size, since the
            // cache returns before this line.
            host.updateAppWidgetSize(null, item.width, item.height, item.width, item.height);
            // Widgets from the package named in mediaWidgetComponent are wrapped, so taps reach
            // the intercept layout's consumer first.
            if ("com.geely.mediawidget".equals(info.provider.getPackageName())) {
                TapInterceptLayout wrapper = new TapInterceptLayout(this, new EventConsumer(this, host, 2));
                wrapper.addView(host, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                content = wrapper;
            } else {
                content = host;
            }
        } else {
            // Id 0 and unknown negative ids get no view, and rebuildLayout skips them.
            return null;
        }
        widgetViews.put(id, content);
        return content;
    }

    /** The "Часы и температура" tile: the time and the outside temperature. */
    public final View createClockTemperatureTile() {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(createRoundedBackground(darkTileColor, 0, 24));
        TextClock clock = new TextClock(this);
        clock.setFormat24Hour("HH:mm");
        clock.setFormat12Hour("h:mm");
        clock.setTextSize(48f);
        clock.setTextColor(lightTextColor);
        tile.addView(clock);
        TextView temperature = new TextView(this);
        showOutsideTemperature(temperature);
        temperature.setTextSize(22f);
        temperature.setTextColor(hintTextColor);
        tile.addView(temperature);
        tile.setOnClickListener(new HomeClickHandler(this, 0));
        return tile;
    }

    public final void showOutsideTemperature(TextView temperature) {
        // For example, 21.6 shows as "22°" and 85 shows "—".
        float outside = ClimateController.getInstance(this).getSensorValue(1051392);
        // Readings outside -39..80 are not real.
        temperature.setText(outside > -39f && outside < 80f ? Math.round(outside) + "°" : "—");
    }

    /** The car's values changed: the clock-and-temperature tiles show the new outside reading. */
    @Override
    public final void onSettingsChanged() {
        refreshWidgetsByType(-7);
    }

    /**
     * Refreshes an existing view in place for its kind. Kinds not listed are left unchanged.
     */
    public final void applyWidgetExtras(ViewGroup content, ViewportState item) {
        if (isBuiltInWidget(item.index, -2)) WidgetLayouts.applyClockStyle(this, content, item);
        else if (isBuiltInWidget(item.index, -4)) WidgetLayouts.populateVolume(this, content, item);
        else if (isBuiltInWidget(item.index, -5)) WidgetLayouts.populateConnectivity(this, content, item);
        else if (isBuiltInWidget(item.index, -7)) showOutsideTemperature((TextView) content.getChildAt(1));
    }

    public final void refreshWidgetsByType(int kind) {
        for (ViewportState item : widgetItems) {
            View content = widgetViews.get(item.index);
            // Only built-in views that are ViewGroups are refreshed, so a kind with no view yet is
            // skipped.
            if (isBuiltInWidget(item.index, kind) && content instanceof ViewGroup) applyWidgetExtras((ViewGroup) content, item);
        }
    }

    public final void applyPageTranslations() {
        // Page i sits (i − current) board widths away. With a 1200 px board and current page 1,
        // the pages are at -1200, 0 and 1200.
        for (int i = 0; i < pages.size(); i++) pages.get(i).setTranslationX((i - currentPage) * widgetBoard.getWidth());
    }

    public final void scrollToPage(int page) {
        // Out-of-range requests are clamped, so scrollToPage(5) with 3 pages goes to page 2.
        currentPage = Math.max(0, Math.min(pages.size() - 1, page));
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).animate().translationX((i - currentPage) * widgetBoard.getWidth()).setDuration(250L).start();
        }
        updateIndicatorDots();
        flashIndicator();
        widgetBoard.post(new HomeActionTask(this, 8));
        widgetBoard.post(new HomeActionTask(this, 21));
    }

    public final void updateIndicatorDots() {
        pageIndicator.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(this);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // The current page's dot uses the accent colour and the others a translucent white.
            circle.setColor(i == currentPage ? accentColor : Color.argb(120, 255, 255, 255));
            dot.setBackground(circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(10), dp(10));
            params.setMargins(dp(5), 0, dp(5), 0);
            pageIndicator.addView(dot, params);
        }
    }

    public final void flashIndicator() {
        widgetBoard.removeCallbacks(hideIndicatorTask);
        // The dots show only with more than one page or in edit mode. Any earlier hide is
        // cancelled and a new one posted 2.5 s later.
        pageIndicator.setVisibility(pages.size() > 1 || editingWidgets ? View.VISIBLE : View.GONE);
        widgetBoard.postDelayed(hideIndicatorTask, 2500L);
    }

    /**
     * The board, the page set or the dock changed: lay out again and show the page dots briefly.
     * The board's layout listener calls this during a layout pass, so the rebuild waits for its end.
     */
    public final void showIndicator() {
        // Posting the rebuild defers it until after the current layout pass, as the comment above
        // explains.
        widgetBoard.post(new HomeActionTask(this, 2));
        flashIndicator();
    }

    public final void updateWidgetMargins() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int margin;
        switch (prefs.getInt("widget_side_margin", 3)) {
            case 0: margin = 0; break;
            case 1: margin = dp(48); break;
            case 2: margin = dp(96); break;
            // Setting 0 gives no margin, 1 gives 48 dp and 2 gives 96 dp. Setting 3 or any other
            // value gives 5% of the screen width, for example 96 px per side on a 1920 px screen.
            default: margin = width / 20;
        }
        widgetBoard.setPadding(margin, widgetBoard.getPaddingTop(), margin, widgetBoard.getPaddingBottom());
        // A laid-out board keeps its size, so its layout listener does not rebuild: the tiles move to
        // the new grid here. Before the first layout, that listener's rebuild places them.
        if (widgetBoard.isLaidOut()) widgetBoard.post(new HomeActionTask(this, 2));
    }

    public final void applyWindowInsets() {
        // The top padding is in px: a fixed 96 when both status bar settings are on, or else the
        // system status bar height.
        int top = prefs.getBoolean("gee_status_bar", true) && prefs.getBoolean("gee_status_hide_oneos", false)
                ? 96 : statusBarInset();
        widgetBoard.setPadding(widgetBoard.getPaddingLeft(), top, widgetBoard.getPaddingRight(), 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widgetBoard.getLayoutParams();
        // The bottom margin comes from SplitScreenUtils.
        params.bottomMargin = SplitScreenUtils.getStatusBarOffset(this);
        widgetBoard.setLayoutParams(params);
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The stock bottom bar with the climate panel is hidden while home shows, if so chosen.
        if (prefs.getBoolean("climate_panel_hidden", true)) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        decor.setSystemUiVisibility(flags);
    }

    public final int statusBarInset() {
        // getIdentifier returns 0 when the system has no such dimension, which gives no inset.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
    }

    public final void updateStatusBarTint() {
        Window window = getWindow();
        window.setNavigationBarColor(navBarColor);
        int flags = window.getDecorView().getSystemUiVisibility();
        // isDarkTheme is set for the light palette, which wants dark bar icons.
        flags = SplitScreenUtils.isDarkTheme ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** While a split or window overlay shows, widgets under it or under the top bar fade out. */
    public final void fadeWidgetsUnderStatusBar() {
        // Nothing is done while the current page index has no page.
        if (currentPage >= pages.size()) return;
        // Overlay bounds count only while OverlayManager.mask is set. Without an overlay every
        // widget fades back in.
        Rect bounds = OverlayManager.mask != null ? OverlayManager.lastBounds : null;
        FrameLayout page = pages.get(currentPage);
        Rect rect = new Rect();
        for (int i = 0; i < page.getChildCount(); i++) {
            View container = page.getChildAt(i);
            container.getGlobalVisibleRect(rect);
            // A container counts as covered only while an overlay shows, when it crosses the
            // overlay bounds or its visible top is above 116 px.
            boolean covered = bounds != null && (Rect.intersects(rect, bounds) || rect.top < 116);
            container.animate().alpha(covered ? 0f : 1f).setDuration(200L).start();
        }
    }

    /** The topmost widget container on the current page. */
    public static View findWidgetView(ViewGroup board) {
        // The board argument is not used. The live activity is taken from instance, and null is
        // returned when there is none or the page is out of range.
        HomeActivity a = instance;
        if (a == null || a.currentPage >= a.pages.size()) return null;
        FrameLayout page = a.pages.get(a.currentPage);
        View best = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            // Among visible containers the smallest top wins, and the earlier child keeps a tie.
            if (child.getVisibility() == View.VISIBLE && (best == null || child.getTop() < best.getTop())) best = child;
        }
        return best;
    }

    public final void placeWidgetOfWidth(int kind, int cols, String noRoomToast) {
        GridLayoutSpec g = getGridMetrics();
        if (g == null) return;
        ViewportState item = new ViewportState(uniqueWidgetId(kind), 0, 0, 0, 0);
        // The widget is one tile row high, with its width clamped to the grid.
        placeNew(item, g, Math.min(cols, g.countX), 1, noRoomToast);
    }

    public final void placeSystemTile(int kind) {
        GridLayoutSpec g = getGridMetrics();
        if (g == null) return;
        ViewportState item = new ViewportState(uniqueWidgetId(kind), 0, 0, 0, 0);
        // Kind -7 gets 4×2 tiles and every other kind 8×5, each clamped to the grid.
        boolean small = kind == -7;
        // The climate and media panels show all their fixed rows from five tile rows up.
        placeNew(item, g, Math.min(g.countX, small ? 4 : 8), Math.min(g.countY, small ? 2 : 5), "Недостаточно места");
    }

    public final boolean placeNew(ViewportState item, GridLayoutSpec g, int spanX, int spanY, String noRoomToast) {
        // Searches only the current page, aiming at the top left, so a new item takes the free
        // spot nearest to (0,0).
        Point cell = canPlace(g, 0, 0, spanX, spanY, filterByPage(widgetItems, currentPage));
        if (cell == null) {
            Toast.makeText(this, noRoomToast, Toast.LENGTH_SHORT).show();
            return false;
        }
        placeItem(item, g, cell, spanX, spanY);
        item.scroll = currentPage;
        widgetItems.add(item);
        // Saved before the rebuild, so a reflow during the rebuild starts from a layout that
        // already holds the item.
        saveWidgets();
        rebuildLayout();
        return true;
    }

    /**
     * A throwaway clock view is built only to measure its two clocks. The added view is never
     * shown.
     */
    public final void fitClockWidth(ViewportState item, GridLayoutSpec g) {
        LinearLayout clock = WidgetLayouts.createClockView(this, item);
        LinearLayout row = (LinearLayout) clock.getChildAt(0);
        float width = WidgetLayouts.measureClockWidth(this, (TextClock) row.getChildAt(0), (TextClock) row.getChildAt(1));
        // 16 dp of slack is added and the total rounded up to whole tiles. With 100 dp tiles, a
        // 230 dp clock needs 246 dp, which is 3 tiles, so 300 dp. The width never shrinks below
        // its current value or grows past the grid.
        int needed = pxToDp(width) + 16;
        int tiles = (int) Math.ceil((double) needed / g.tileWidth);
        item.width = Math.min(g.countX * g.tileWidth, Math.max(item.width, tiles * g.tileWidth));
    }

    public final ViewportState findDockSpot(GridLayoutSpec g) {
        // The icon is clamped to 40..160 dp, with 40 dp more for labels or 16 dp without. An 80 dp
        // icon with labels needs 120 dp of height.
        int iconDp = Math.max(40, Math.min(160, prefs.getInt("drawer_icon_size", 80)));
        int heightDp = iconDp + (prefs.getBoolean("drawer_labels", true) ? 40 : 16);
        int spanY = GridLayoutSpec.tilesFor(heightDp, g.tileHeight, g.countY);
        List<ViewportState> occupied = filterByPage(widgetItems, currentPage);
        // The widest span is tried first, from the bottom row upward and then left to right, so
        // the dock takes the widest free strip nearest the bottom.
        for (int spanX = g.countX; spanX >= 1; spanX--) {
            for (int row = g.countY - spanY; row >= 0; row--) {
                for (int col = 0; col + spanX <= g.countX; col++) {
                    if (isCellFree(g, col, row, spanX, spanY, occupied)) {
                        ViewportState dock = new ViewportState(-3, 0, 0, 0, 0);
                        placeItem(dock, g, new Point(col, row), spanX, spanY);
                        dock.scroll = currentPage;
                        return dock;
                    }
                }
            }
        }
        return null;
    }

    public final void startWidgetConfigure(AppWidgetProviderInfo info) {
        // A provider without a configure activity is added at once.
        if (info.configure == null) {
            addWidget(info);
            return;
        }
        try {
            // Request code 2 brings the result back to onActivityResult's case 2. If the activity
            // cannot start, the widget is added unconfigured.
            widgetHost.startAppWidgetConfigureActivityForResult(this, pendingWidgetId, 0, 2, null);
        } catch (ActivityNotFoundException | SecurityException e) {
            addWidget(info);
        }
    }

    public final void bindPendingWidget() {
        AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(pendingWidgetId);
        // A provider gone before binding finished frees the id.
        if (info == null) cancelPendingWidget();
        else startWidgetConfigure(info);
    }

    public final void cancelPendingWidget() {
        // 0 means no pending id. Deleting the id gives it back to the host, so no unused id
        // remains bound.
        if (pendingWidgetId != 0) {
            widgetHost.deleteAppWidgetId(pendingWidgetId);
            pendingWidgetId = 0;
        }
    }

    /**
     * Without a grid there is nowhere to place the widget, so the id is freed.
     */
    public final void addWidget(AppWidgetProviderInfo info) {
        GridLayoutSpec g = getGridMetrics();
        if (g == null) {
            cancelPendingWidget();
            return;
        }
        Point pad = getWidgetPadding(info);
        Point initial = (Point) widgetSizeCache.computeIfAbsent(info.provider, new WidgetSizeFunction(this, info));
        // The width is the larger of the provider's minimum (or resize minimum) plus padding, and
        // the cached initial width. For example, a 110 dp minimum with 16 dp padding against a 150
        // dp initial size gives 150 dp.
        int widthDp = Math.max(pxToDp(Math.max(info.minWidth, info.minResizeWidth)) + pad.x, pxToDp(initial.x));
        int heightDp = Math.max(pxToDp(Math.max(info.minHeight, info.minResizeHeight)) + pad.y, pxToDp(initial.y));
        ViewportState item = new ViewportState(pendingWidgetId, 0, 0, 0, 0);
        if (placeNew(item, g, GridLayoutSpec.tilesFor(widthDp, g.tileWidth, g.countX),
                GridLayoutSpec.tilesFor(heightDp, g.tileHeight, g.countY), "Недостаточно места для виджета")) {
            // On success the id now belongs to the placed item, so pending is cleared without
            // deleting the id.
            pendingWidgetId = 0;
        } else {
            cancelPendingWidget();
        }
    }

    public final void setEditMode(boolean on) {
        editingWidgets = on;
        // Editing always shows the widgets, so hidden widgets cannot be edited blind.
        if (on) setWidgetsHidden(false);
        editToolbar.setVisibility(on ? View.VISIBLE : View.GONE);
        // The toolbar sits over the top of the board, so while editing the board moves down below it.
        widgetBoard.setTranslationY(on ? Math.max(0, dp(64) - widgetBoard.getPaddingTop()) : 0);
        // The rebuild adds or removes the edit chrome and the extra empty page.
        rebuildLayout();
        if (on) pageIndicator.setVisibility(View.VISIBLE);
        else widgetBoard.postDelayed(hideIndicatorTask, 2500L);
    }

    public final void addEditChrome(FrameLayout container, ViewportState item, View content) {
        AppWidgetProviderInfo info = item.index > 0 ? widgetManager.getAppWidgetInfo(item.index) : null;
        int minW, minH;
        if (info != null) {
            Point pad = getWidgetPadding(info);
            // App widgets use their resize minimum, or their plain minimum when that is 0, plus
            // the default padding.
            minW = pxToDp(info.minResizeWidth > 0 ? info.minResizeWidth : info.minWidth) + pad.x;
            minH = pxToDp(info.minResizeHeight > 0 ? info.minResizeHeight : info.minHeight) + pad.y;
        } else {
            GridLayoutSpec g = getGridMetrics();
            // Built-ins get one tile as their minimum, two tiles wide for clocks. Before layout
            // the fallback is 96 dp.
            minW = g == null ? 96 : g.tileWidth * (isBuiltInWidget(item.index, -2) ? 2 : 1);
            minH = g == null ? 96 : g.tileHeight;
        }
        // Edit handles act on the content when it is a ViewGroup, or else on the container.
        ViewGroup host = content instanceof ViewGroup ? (ViewGroup) content : container;
        View overlay = new View(this);
        overlay.setBackground(createRoundedBackground(Color.argb(40, 255, 255, 255), accentColor, 16));
        // The full-size overlay moves the widget (false). The 28 dp bottom corner handle resizes
        // it (true), bounded by minW and minH.
        overlay.setOnTouchListener(new WidgetDragListener(this, container, item, false, minW, minH, host));
        container.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View resize = new View(this);
        resize.setBackground(createRoundedBackground(accentColor, 0, 14));
        resize.setOnTouchListener(new WidgetDragListener(this, container, item, true, minW, minH, host));
        container.addView(resize, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.BOTTOM | Gravity.END));
        // The gear shows for built-in clock, dock, volume, connectivity and climate widgets, and
        // for app widgets with a configure activity. Every widget gets the remove button.
        boolean configurable = isBuiltInWidget(item.index, -2) || item.index == -3 || isBuiltInWidget(item.index, -4)
                || isBuiltInWidget(item.index, -5) || isBuiltInWidget(item.index, -6) || (info != null && info.configure != null);
        LinearLayout buttons = new LinearLayout(this);
        if (configurable) buttons.addView(chromeButton("⚙", new ClickDispatcher(this, item, 3)));
        buttons.addView(chromeButton("✕", new ClickHandler(this, item, info, 1)));
        container.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public final LinearLayout.LayoutParams wideButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        params.setMargins(dp(8), 0, dp(8), 0);
        return params;
    }

    public final TextView chromeButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(18f);
        button.setTextColor(lightTextColor);
        button.setGravity(Gravity.CENTER);
        button.setBackground(createRoundedBackground(buttonColor, 0, 18));
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        return button;
    }

    public final void setWidgetsHidden(boolean hidden) {
        widgetsHidden = hidden;
        widgetBoard.animate().alpha(hidden ? 0f : 1f).setDuration(200L).start();
        // The dots are hidden immediately, whichever way the board fades.
        pageIndicator.setVisibility(View.GONE);
        // Persisted, so onCreate restores the same state after a restart.
        prefs.edit().putBoolean("widgets_hidden", hidden).apply();
    }

    public final View createDock() {
        // One dock view is built and reused across relayouts. Its layout listener is added only
        // once, here.
        if (dockView == null) {
            dockView = new FrameLayout(this);
            dockScroll = new PagingScrollView(this);
            dockScroll.setHorizontalScrollBarEnabled(false);
            dockRow = new LinearLayout(this);
            dockRow.setGravity(Gravity.CENTER_VERTICAL);
            dockScroll.addView(dockRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dockView.addView(dockScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dockView.setBackground(createRoundedBackground(panelColor, 0, 24));
            dockView.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        }
        rebuildDock();
        return dockView;
    }

    public final void loadFavorites(SharedPreferences sp) {
        favoritePackages.clear();
        try {
            JSONArray array = new JSONArray(sp.getString("favorites", "[]"));
            for (int i = 0; i < array.length(); i++) favoritePackages.add(array.getString(i));
        } catch (JSONException e) {
            // A malformed favorites value leaves an empty dock rather than a partial one.
            favoritePackages.clear();
        }
    }

    public final AppEntry findAppEntry(String key) {
        for (AppEntry entry : appEntries) {
            // Matches on the flattened component string. Null means the app is not among
            // appEntries.
            if (entry.component.flattenToString().equals(key)) return entry;
        }
        return null;
    }

    public final void rebuildDock() {
        // Does nothing before createDock has built the views.
        if (dockRow == null) return;
        dockRow.removeAllViews();
        int iconPx = dp(Math.max(40, Math.min(160, prefs.getInt("drawer_icon_size", 80))));
        boolean labels = prefs.getBoolean("drawer_labels", true);
        // Every dock item is the icon plus 24 dp wide. With an 80 dp icon at density 1.5, that is
        // 120 + 36 = 156 px.
        int itemWidth = iconPx + dp(24);
        for (String key : favoritePackages) {
            AppEntry entry = findAppEntry(key);
            // Favorites with no matching app are skipped but stay in favoritePackages.
            if (entry == null) continue;
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setTag(key);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(entry.icon);
            item.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));
            if (labels) item.addView(dockLabel(entry.label));
            item.setOnClickListener(new ClickDispatcher(this, entry, 2));
            item.setOnLongClickListener(new DockLongClickListener(this, key));
            // Single-element arrays act as mutable cells shared by this item's drag listener and
            // its runnable.
            int[] drag = {-1};
            int[] target = {-1};
            float[] down = {0f};
            item.setOnTouchListener(new DockDragListener(this, down, key,
                    new ActionRunnable3(this, drag, item, target), drag, itemWidth, target));
            dockRow.addView(item, new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        dockRow.addView(dockButton(R.drawable.ic_apps, "Все приложения", iconPx, labels, new HomeClickHandler(this, 3)),
                new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        dockRow.addView(dockButton(R.drawable.ic_recents, "Открытые приложения", iconPx, labels,
                v -> GeeStatusBar.showSwitcher(this)), new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The page holds as many whole items as fit, at least one. A 1000 px wide scroll with 156
        // px items gives 6 items, so the page is 936 px. Before layout the width is 0, which gives
        // 1.
        int visible = Math.max(1, dockScroll.getWidth() / itemWidth);
        dockScroll.pageWidth = visible * itemWidth;
        dockScroll.post(new HomeActionTask(this, 16));
    }

    public final TextView dockLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(14f);
        label.setTextColor(iconTextColor);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    public final LinearLayout dockButton(int iconRes, String label, int iconPx, boolean labels, View.OnClickListener listener) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(label);
        button.addView(SplitScreenUtils.createIcon(this, iconRes, iconTextColor), new LinearLayout.LayoutParams(iconPx, iconPx));
        if (labels) button.addView(dockLabel(label));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Collects every activity that answers the launcher intent. Labels and icons are loaded now,
     * so callers run this off the UI thread.
     */
    public static List<AppEntry> loadApps(Context c) {
        PackageManager pm = c.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppEntry> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            apps.add(new AppEntry(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    String.valueOf(info.loadLabel(pm)), info.loadIcon(pm)));
        }
        apps.sort(new CollatorComparator(Collator.getInstance(), 0));
        return apps;
    }

    public static List<AppEntry> queryLaunchableApps(Context c) {
        return loadApps(c);
    }

    public static boolean isResourceUri(String s) {
        // Resource URIs mark built-in wallpapers rather than user images.
        return s != null && s.startsWith("android.resource:");
    }

    public static boolean isBuiltInWallpaper(String s) {
        return isResourceUri(s);
    }

    public static String builtInWallpaperUri(Context c, int resId) {
        return "android.resource://" + c.getPackageName() + "/drawable/" + c.getResources().getResourceEntryName(resId);
    }

    public static ArrayList<String> loadSlideshowImages(Context c) {
        ArrayList<String> images = new ArrayList<>();
        String stored = c.getSharedPreferences("home", Context.MODE_PRIVATE).getString("wallpaper_slideshow_images", null);
        // A slideshow list never saved falls back to the built-in wallpapers. A malformed list
        // gives no images at all.
        if (stored == null) {
            for (int resId : builtInWallpapers) images.add(builtInWallpaperUri(c, resId));
            return images;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) images.add(array.getString(i));
        } catch (JSONException e) {
            images.clear();
        }
        return images;
    }

    public static void saveSlideshowImages(Context c, List<String> images) {
        // Stored as a JSON array of URI strings, the same form loadSlideshowImages reads.
        c.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("wallpaper_slideshow_images", new JSONArray(images).toString()).apply();
    }

    public static Drawable loadWallpaperDrawable(Context c, Uri uri) {
        try {
            // Animated formats decode as AnimatedImageDrawable, which applyWallpaper starts. Any
            // failure gives null, and the default wallpaper shows instead.
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(c.getContentResolver(), uri),
                    new SizeLimitingDecodeListener());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The image scaled down by powers of two while its shorter side stays at sizePx or more. */
    public static Bitmap decodeSampledBitmap(Context c, Uri uri, int sizePx) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions.
            options.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Doubles the sample while the shorter side would stay at sizePx or more. For
            // 4000×3000 at 700: 1500 ≥ 700 gives 2, 750 ≥ 700 gives 4, and 375 stops, so the
            // bitmap is 1000×750.
            int sample = 1;
            while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= sizePx) sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            // The stream is opened again, because the first pass consumed it.
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public final void loadWallpaper() {
        String video = prefs.getString("wallpaper_video", null);
        wallpaperVideo = video;
        if (video != null) {
            // Another video replaces the one playing.
            if (!video.equals(videoView.dataSource)) videoView.release();
            // The video setting plays in videoView, which is made visible. Without the setting the
            // video is released and hidden.
            videoView.dataSource = video;
            videoView.enabled = true;
            videoView.stopped = false;
            videoView.setVisibility(View.VISIBLE);
            videoView.startPlayback();
        } else {
            videoView.release();
            videoView.dataSource = null;
            videoView.setVisibility(View.GONE);
        }
        String image = prefs.getString("wallpaper", null);
        wallpaperUri = image;
        // Both counters step on every load. The current change count goes with the decode job,
        // which runs on the background executor.
        wallpaperChangeCount++;
        wallpaperResumeCount++;
        // No image setting shows the built-in wallpaper at once, without a decode.
        if (image == null) applyWallpaper(null);
        else backgroundExecutor.execute(new AsyncJob(this, wallpaperChangeCount, Uri.parse(image), 1));
    }

    public final void applyWallpaper(Drawable d) {
        // The previous animated wallpaper is stopped before it is replaced, so it does not keep
        // animating.
        if (animatedWallpaper instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) animatedWallpaper).stop();
        animatedWallpaper = d;
        if (d == null) {
            // Null falls back to the built-in aurora wallpaper.
            wallpaperView.setImageResource(R.drawable.wallpaper_gee_aurora);
        } else {
            wallpaperView.setImageDrawable(d);
            if (d instanceof AnimatedImageDrawable) {
                // The animation loops endlessly and starts as soon as it is shown.
                GraphicsUtils.loopForever((AnimatedImageDrawable) d);
                ((AnimatedImageDrawable) d).start();
            }
        }
        wallpaperView.post(new HomeActionTask(this, 7));
    }

    public final void saveWallpaper(String uri) {
        // The change time and boot id are saved with the image, so slideshowDelay can time the
        // next change from them.
        prefs.edit().putString("wallpaper", uri)
                .putLong("wallpaper_slideshow_changed_at", System.currentTimeMillis())
                .putLong("wallpaper_slideshow_boot", currentBootId()).apply();
    }

    public final long currentBootId() {
        // BOOT_COUNT is -1 when missing. The fallback is the boot time in whole minutes since the
        // epoch, which stays the same throughout one boot.
        int count = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        // Without a boot counter, the boot time to the minute tells boots apart.
        return count >= 0 ? count : (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L;
    }

    /** Milliseconds until the next slideshow change, 0 for now, -1 for never. */
    public final long slideshowDelay() {
        // Off, or fewer than two images, means never (-1).
        if (!prefs.getBoolean("wallpaper_slideshow", false) || loadSlideshowImages(this).size() < 2) return -1L;
        int unit = prefs.getInt("wallpaper_slideshow_unit", 0);
        if (unit == 0) {
            // The per-boot unit changes once on a boot different from the one saved with the last
            // change, and not again until the next boot.
            return prefs.getLong("wallpaper_slideshow_boot", -1L) != currentBootId() ? 0L : -1L;
        }
        // Units above 2 are treated as hours, and the interval is clamped to
        // 1..slideshowUnits[unit].
        int interval = Math.max(1, Math.min(slideshowUnits[Math.min(unit, 2)], prefs.getInt("wallpaper_slideshow_interval", 15)));
        long period = interval * (unit == 1 ? 60_000L : 3_600_000L);
        // With a 15-minute interval and the last change 10 minutes ago, the delay is 300000 ms. An
        // overdue change gives 0.
        return Math.max(0L, prefs.getLong("wallpaper_slideshow_changed_at", 0L) + period - System.currentTimeMillis());
    }

    public final void startSlideshowTimer() {
        widgetBoard.removeCallbacks(slideshowTask);
        long delay = slideshowDelay();
        // -1 posts nothing, and 0 changes the wallpaper on the next loop pass.
        if (delay >= 0) widgetBoard.postDelayed(slideshowTask, delay);
    }

    public final void showWindowsDialog() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(20), dp(24), dp(20));
        column.setBackground(createRoundedBackground(panelColor, 0, 28));
        column.addView(SplitScreenUtils.createTextView(this, "Окна", 26f, lightTextColor, true));
        PackageManager pm = getPackageManager();
        ArrayList<ComponentName[]> presets = SplitScreenUtils.loadSplitPresets(this);
        for (int i = 0; i < presets.size(); i++) {
            ComponentName[] preset = presets.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Each row names a preset's two apps. The ✕ button deletes that preset by its index i.
            TextView label = SplitScreenUtils.createTextView(this, appLabel(pm, preset[0]) + " + " + appLabel(pm, preset[1]),
                    20f, lightTextColor, false);
            label.setOnClickListener(new ClickHandler(this, dialog, preset, 2));
            row.addView(label, new LinearLayout.LayoutParams(0, dp(56), 1f));
            TextView delete = chromeButton("✕", new ActionClickListener4(this, i, dialog, 0));
            row.addView(delete);
            column.addView(row);
        }
        column.addView(windowsAction("Новое окно", dialog, new HomeActionTask(this, 17)));
        column.addView(windowsAction("Новый сплит", dialog, new HomeActionTask(this, 18)));
        column.addView(windowsAction("Закрыть все", dialog, new HomeActionTask(this, 19)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(scroll, new FrameLayout.LayoutParams(dp(560), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frame.setOnClickListener(new ActionClickListener3(4, dialog));
        dialog.setContentView(frame);
        // Closing the dialog by any path posts a task 300 ms later.
        dialog.setOnDismissListener(d -> widgetBoard.postDelayed(new HomeActionTask(this, 12), 300L));
        // Registered as a close action, so Home or onStop closes the dialog.
        dialogDismissActions.add(dialog::dismiss);
        dialog.show();
    }

    public final TextView windowsAction(String text, Dialog dialog, Runnable action) {
        TextView button = SplitScreenUtils.createTextView(this, text, 20f, accentColor, true);
        button.setPadding(0, dp(14), 0, dp(14));
        button.setOnClickListener(new ClickDispatcher(dialog, action, 4));
        return button;
    }

    public static String appLabel(PackageManager pm, ComponentName component) {
        try {
            return String.valueOf(pm.getActivityInfo(component, 0).loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            // An activity that no longer exists is shown by its package name.
            return component.getPackageName();
        }
    }

    public final void bindDimService() {
        // Binds only once, and only within the first two minutes after boot, by elapsed realtime.
        if (dimServiceBound || SystemClock.elapsedRealtime() > 120000L) return;
        dimServiceBound = bindVendorService(DIM_SERVICE, "com.autolink.diminteraction", dimConnection);
    }

    public final void bindPowerService() {
        if (powerServiceBound) return;
        powerServiceBound = bindVendorService(POWER_SERVICE, "com.autolink.adapterbinder", powerConnection);
    }

    public final boolean bindVendorService(String action, String pkg, HomeServiceConnection connection) {
        try {
            // The package makes the intent explicit, which bindService requires for service
            // intents. A SecurityException counts as not bound.
            return bindService(new Intent(action).setPackage(pkg), connection, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }

    public final void bindPowerServiceIfNeeded() {
        // With the setting off, the service is unbound and its binder dropped, so callPowerService
        // fails until a new connection arrives.
        if (prefs.getBoolean("cluster_brightness_follows_screen", false)) {
            bindPowerService();
        } else if (powerServiceBound) {
            unbindService(powerConnection);
            powerServiceBound = false;
            powerService = null;
        }
    }

    /** A call on the power service: code 1 registers the callback, code 4 reads the screen brightness. */
    public final int callPowerService(int code, IBinder arg) throws RemoteException {
        IBinder service = powerService;
        if (service == null) throw new RemoteException("power service not connected");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token is written first, then the optional binder argument, then the
            // transaction runs.
            data.writeInterfaceToken(POWER_SERVICE);
            if (arg != null) data.writeStrongBinder(arg);
            service.transact(code, data, reply, 0);
            // readException throws any exception the remote side wrote. A reply without 4 readable
            // bytes gives 0.
            reply.readException();
            return reply.dataAvail() >= 4 ? reply.readInt() : 0;
        } finally {
            // Both parcels are recycled even when the call throws.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * With "Яркость как у экрана" on, the cluster brightness (the shade's brightness slider, car
     * function 688063744 in 0..15 steps) follows the screen brightness, 0..255.
     */
    public static void setClusterBrightness(HomeActivity a, int screenBrightness) {
        if (!a.prefs.getBoolean("cluster_brightness_follows_screen", false)) return;
        // The brightness is passed as a 0..1 fraction, for example 128 / 255 ≈ 0.502.
        new DispatchConsumer(0, ClimateController.getInstance(a)).accept(screenBrightness / 255f);
    }

    public final void updateGestureService() {
        Intent intent = new Intent(this, GestureFilterService.class);
        // startService on a running service calls onStartCommand again, which makes the service
        // reread the gesture settings.
        if (prefs.getBoolean("gestures_enabled", false)) startService(intent);
        else stopService(intent);
    }
}
