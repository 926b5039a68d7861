/*
 * Builds a full-screen connectivity panel entirely in code: a header with a close label, three tab
 * labels and a scrolling list, `contentLayout`, that `refreshContent` clears and rebuilds for the
 * tab in `currentTab`. The Wi‑Fi tab shows a status card and the scanned networks, deduplicated by
 * SSID. The Bluetooth tab shows bonded and discovered devices and two action buttons. The hotspot
 * tab shows only a status card. `onStart` registers two receivers, calls `selectTab` and posts
 * `refreshRunnable` on `contentLayout`; `onStop` undoes all of this, so these calls must stay
 * paired. The activity passes itself to each helper task it constructs, and fields such as
 * `discoveredDevices`, `discovering` and `touching` are public state that the rebuild reads.
 */
package com.renverix.atlaslauncher;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.LongClickAction;
import app.launcher.WidgetLayouts;
import app.launcher.LinksToggleTask;
import app.launcher.SplitScreenUtils;
import app.launcher.BluetoothPairTask;
import app.launcher.LinksActionTask;
import app.launcher.WifiActionTask;
import app.launcher.BluetoothReceiver;
import app.launcher.RunnableClickListener;
import app.launcher.StateBackground;
import app.launcher.PeriodicTask;
import app.launcher.ConditionalTask;
import app.launcher.SortComparator;
import app.launcher.ActionClickListener3;
import app.launcher.MultiComparator;
import app.launcher.MultiActionTask;
import app.launcher.ActionRunnable3;
import app.launcher.OneOsMediaClient;
import app.launcher.BlurredBackdropDrawable;
import app.launcher.UiTask;

import com.geely.geelauncher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Links window with Wi‑Fi, Bluetooth and hotspot controls. */
public final class LinksActivity extends Activity {
    /**
     * Intent extra holding the tab index. `WIFI`, `BLUETOOTH` and `HOTSPOT` double as indexes into
     * `TAB_LABELS` and `tabViews`, and `selectTab` clamps any value into 0..2.
     */
    static final String EXTRA_TAB = "tab";
    static final int WIFI = 0;
    static final int BLUETOOTH = 1;
    static final int HOTSPOT = 2;
    /**
     * The order must match the tab constants: `onCreate` builds tab i with `UiTask(this, i, 3)`,
     * and `selectTab` highlights the view whose index equals `currentTab`.
     */
    public static final String[] TAB_LABELS = {"Wi‑Fi", "Bluetooth", "Точка доступа"};
    /**
     * Action code for the ✕ label's `LinksActionTask`. The same task class gets 0 and 1 for the
     * two Bluetooth buttons.
     */
    private static final int CLOSE = 2;
    private static final String ACTION_THEME_CHANGED = "com.geely.geelauncher.THEME_CHANGED";

    /**
     * Filled in `onCreate` in `TAB_LABELS` order, so list index equals tab constant.
     */
    public final ArrayList<View> tabViews = new ArrayList<>();
    /**
     * Cleared each time a Bluetooth search starts. `refreshContent` lists only the entries that
     * are not yet bonded.
     */
    public final HashMap<String, BluetoothDevice> discoveredDevices = new HashMap<>();
    /**
     * Registered in `onStart` and unregistered in `onStop`. `unregisterReceiver` throws
     * `IllegalArgumentException` for a receiver that is not registered, so each registration must
     * be matched exactly once.
     */
    public final BluetoothReceiver stateReceiver = new BluetoothReceiver(this, 0);
    public final BluetoothReceiver themeReceiver = new BluetoothReceiver(this, 1);
    /**
     * Posted on `contentLayout` in `onStart` and removed in `onStop`, so it only runs while the
     * activity is started.
     */
    public final PeriodicTask refreshRunnable = new PeriodicTask(4, this);
    public LinearLayout contentLayout;
    public WifiManager wifiManager;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Read raw from the intent in `onCreate`, but clamped by `selectTab` in `onStart` before any
     * content is built.
     */
    public int currentTab;
    public String pendingName;
    /**
     * Holds the result of `startDiscovery`, and is cleared when this class cancels a search. It
     * picks the Bluetooth header text and the search button label.
     */
    public boolean discovering;
    /** A finger is on the panel: the periodic rebuild waits, so the row under it stays. */
    public boolean touching;

    /** Opens the Links window directly on the requested manager tab. */
    public static void startWithTab(Context context, int tab) {
        // `NEW_TASK` lets a non-activity context start this activity. `SINGLE_TOP` routes a repeat
        // call to `onNewIntent` on an instance already on top, instead of creating a second one.
        context.startActivity(new Intent(context, LinksActivity.class)
                .putExtra(EXTRA_TAB, tab)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Builds the view tree once. Everything under `contentLayout` is rebuilt later by
     * `refreshContent`.
     */
    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        SplitScreenUtils.applyTheme(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The application context is used so the system service does not hold on to this activity.
        wifiManager = getApplicationContext().getSystemService(WifiManager.class);
        // Null on hardware without Bluetooth; every Bluetooth path below checks for this.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Defaults to the Wi‑Fi tab when the extra is absent.
        currentTab = getIntent().getIntExtra(EXTRA_TAB, WIFI);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new BlurredBackdropDrawable());
        // The root fills the window, so it receives taps that land outside the panel.
        root.setOnClickListener(new ActionClickListener3(5, this));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(SplitScreenUtils.floatDpToPx(this, 28), SplitScreenUtils.floatDpToPx(this, 24), SplitScreenUtils.floatDpToPx(this, 28), SplitScreenUtils.floatDpToPx(this, 24));
        panel.setBackground(new StateBackground(1, SplitScreenUtils.floatDpToPx(this, 40), SplitScreenUtils.floatDpToPx(this, 2)));
        // Clickable, so taps on empty parts of the panel are consumed here and never reach the
        // root's listener.
        panel.setClickable(true);
        // The panel takes 78% of the screen width.
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.78f);
        // The width scales with the screen. The height is at most 1100 dp and, centred, stays
        // clear of the bottom bar's height at both edges. For example, a 1920 px wide screen gives
        // a 1498 px wide panel.
        root.addView(panel, new FrameLayout.LayoutParams(width, Math.min(SplitScreenUtils.floatDpToPx(this, 1100),
                getResources().getDisplayMetrics().heightPixels - 2 * SplitScreenUtils.getStatusBarOffset(this)), Gravity.CENTER));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 with zero width lets the title take the spare width, which pushes the close
        // label to the right edge.
        header.addView(SplitScreenUtils.createTextView(this, "Связь", 30, SplitScreenUtils.idleTextColor, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView close = SplitScreenUtils.createActionLabel(this, "✕", 22, new LinksActionTask(this, CLOSE));
        close.setContentDescription("Закрыть");
        header.addView(close, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(this, 56), SplitScreenUtils.floatDpToPx(this, 56)));
        panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout tabs = new LinearLayout(this);
        // Tabs share the row equally by weight. Only tabs after the first get a left margin,
        // giving a 10 dp gap between neighbours.
        for (int index = 0; index < TAB_LABELS.length; index++) {
            TextView tab = SplitScreenUtils.createActionLabel(this, TAB_LABELS[index], 19, new UiTask(this, index, 3));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(this, 56), 1);
            if (index > 0) params.leftMargin = SplitScreenUtils.floatDpToPx(this, 10);
            tabs.addView(tab, params);
            tabViews.add(tab);
        }
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabsParams.topMargin = SplitScreenUtils.floatDpToPx(this, 20);
        panel.addView(tabs, tabsParams);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        // The only container rebuilt on refresh; the header and tabs persist.
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view whatever height remains below the header
        // and tabs.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.topMargin = SplitScreenUtils.floatDpToPx(this, 18);
        panel.addView(scroll, scrollParams);
        setContentView(root);
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the current tab when the new intent carries no tab extra.
        selectTab(intent.getIntExtra(EXTRA_TAB, currentTab));
    }

    @Override public final void onStart() {
        super.onStart();
        registerReceiver(themeReceiver, new IntentFilter(ACTION_THEME_CHANGED));
        // One filter covers every Wi‑Fi, Bluetooth and hotspot state change handled by
        // `stateReceiver`.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The hotspot state action is given as a literal string.
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(stateReceiver, filter);
        // Each time the window becomes visible, the tab is re-highlighted, a Wi‑Fi scan or
        // Bluetooth search is started, and the content is rebuilt.
        selectTab(currentTab);
        // Posted, not run, so the first periodic pass happens after the current layout pass.
        contentLayout.post(refreshRunnable);
    }

    @Override public final boolean dispatchTouchEvent(MotionEvent event) {
        // False only after `ACTION_UP` or `ACTION_CANCEL`. `DOWN`, `MOVE` and pointer events leave
        // it true.
        touching = event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
        return super.dispatchTouchEvent(event);
    }

    @Override public final void onStop() {
        // Stops the periodic task first, so no refresh runs after the receivers below are gone.
        contentLayout.removeCallbacks(refreshRunnable);
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(stateReceiver);
        unregisterReceiver(themeReceiver);
        super.onStop();
    }

    public final void selectTab(int tab) {
        // Clamp, for example 5 becomes 2 (`HOTSPOT`) and -1 becomes 0 (`WIFI`).
        currentTab = Math.max(WIFI, Math.min(HOTSPOT, tab));
        for (int index = 0; index < tabViews.size(); index++) {
            SplitScreenUtils.setRoundBackground(tabViews.get(index), index == currentTab, 27);
        }
        // A scan is requested only while Wi‑Fi is on. Its results arrive later as
        // `SCAN_RESULTS_AVAILABLE_ACTION` on `stateReceiver`.
        if (currentTab == WIFI && wifiManager.isWifiEnabled()) wifiManager.startScan();
        // Restarts the search, which also empties `discoveredDevices`, whenever this tab is
        // selected.
        if (currentTab == BLUETOOTH) setBluetoothDiscovery(true);
        refreshContent();
    }

    public final void refreshContent() {
        // Every call discards all rows, listeners included, and builds the list again from current
        // system state.
        contentLayout.removeAllViews();
        if (currentTab == WIFI) {
            int state = wifiManager.getWifiState();
            boolean enabled = state == WifiManager.WIFI_STATE_ENABLED;
            boolean changing = state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING;
            String subtitle = enabled ? WidgetLayouts.getWifiSsid(wifiManager) : changing ? "Переключается…" : "Выключен";
            addStatusCard("Wi‑Fi", subtitle, enabled, changing, new LinksToggleTask(this, enabled, 0));
            // With Wi‑Fi off or switching, only the status card is shown.
            if (!enabled) return;
            WifiInfo currentInfo = wifiManager.getConnectionInfo();
            // The connected SSID is unquoted so it compares equal to scan-result SSIDs, for
            // example "\"Home\"" becomes "Home".
            String currentName = currentInfo == null ? null : stripQuotes(currentInfo.getSSID());
            HashMap<String, WifiConfiguration> saved = new HashMap<>();
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            // Keyed by unquoted SSID. If two configurations share an SSID, the later one wins.
            if (configurations != null) for (WifiConfiguration configuration : configurations) saved.put(stripQuotes(configuration.SSID), configuration);
            HashMap<String, ScanResult> strongest = new HashMap<>();
            for (ScanResult result : wifiManager.getScanResults()) {
                // Results with an empty SSID, such as hidden networks, are skipped.
                if (TextUtils.isEmpty(result.SSID)) continue;
                ScanResult previous = strongest.get(result.SSID);
                // Keeps one result per SSID, the strongest. Levels are negative dBm, so -50
                // replaces -70.
                if (previous == null || result.level > previous.level) strongest.put(result.SSID, result);
            }
            ArrayList<ScanResult> networks = new ArrayList<>(strongest.values());
            networks.sort(new MultiComparator(currentName, saved, 1));
            addSectionHeader(networks.isEmpty() ? "Поиск сетей…" : "Сети");
            for (ScanResult network : networks) {
                // `currentName` may be null, and `equals(null)` is false, so no row is marked
                // connected.
                boolean connected = network.SSID.equals(currentName);
                boolean secured = isSecured(network);
                WifiConfiguration saved_network = saved.get(network.SSID);
                // Status priority: connected, then saved, then secured, then open.
                String status = connected ? "Подключено" : saved_network != null ? "Сохранена" : secured ? "Защищена" : "Открытая";
                // The icon's alpha follows signal bars: `calculateSignalLevel` gives 0..3, so 0
                // bars gives 0.35, 2 bars gives about 0.78 and 3 bars gives 1.0. The connected row
                // gets no click action. Only saved networks get a long-click action.
                addDeviceRow(R.drawable.ic_wifi, 0.35f + 0.65f * WifiManager.calculateSignalLevel(network.level, 4) / 3f, network.SSID, status, connected, connected ? null : new WifiActionTask(this, network, saved_network, 0), saved_network == null ? null : new WifiActionTask(this, network, saved_network, 1));
            }
            addDescription("Долгое нажатие на сохранённую сеть — забыть её.");
        } else if (currentTab == BLUETOOTH) {
            if (bluetoothAdapter == null) { addDescription("Bluetooth недоступен."); return; }
            int state = bluetoothAdapter.getState();
            boolean enabled = state == BluetoothAdapter.STATE_ON;
            boolean changing = state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_TURNING_OFF;
            // Shows the adapter's own name only while it is on.
            String subtitle = enabled ? "Имя машины: " + bluetoothAdapter.getName() : changing ? "Переключается…" : "Выключен";
            addStatusCard("Bluetooth", subtitle, enabled, changing, new LinksToggleTask(this, enabled, 2));
            if (!enabled) return;

            addSectionHeader("Сопряжённые устройства");
            // `getBondedDevices` returns a set, so it is copied into a list in order to sort it.
            ArrayList<BluetoothDevice> bonded = new ArrayList<>(bluetoothAdapter.getBondedDevices());
            bonded.sort(new SortComparator(2));
            for (BluetoothDevice device : bonded) {
                boolean connected = isDeviceConnected(device);
                String label = getDeviceName(device);
                // A connected device's row has no tap action. Every bonded row gets a long-click
                // action built with its label.
                addDeviceRow(R.drawable.ic_bluetooth, 1f, label, connected ? "Подключено" : "Нажмите, чтобы подключить", connected, connected ? null : new BluetoothPairTask(this, device, 1), new MultiActionTask(this, device, label, 4));
            }
            if (bonded.isEmpty()) addDescription("Сопряжённых телефонов пока нет — найдите свой ниже.");
            ArrayList<BluetoothDevice> nearby = new ArrayList<>();
            // A discovered device that becomes bonded drops out of this section and appears among
            // the bonded devices instead.
            for (BluetoothDevice device : discoveredDevices.values()) if (device.getBondState() != BluetoothDevice.BOND_BONDED) nearby.add(device);
            nearby.sort(new SortComparator(3));
            // While a search runs, the header stays on the searching text even if devices have
            // already been found.
            addSectionHeader(discovering ? "Поиск телефонов…" : nearby.isEmpty() ? "Рядом никого" : "Рядом");
            for (BluetoothDevice device : nearby) addDeviceRow(R.drawable.ic_bluetooth, 0.75f, getDeviceName(device), "Нажмите, чтобы сопрячь", false, new BluetoothPairTask(this, device, 0), null);
            if (!discovering && nearby.isEmpty()) addDescription("Включите Bluetooth на телефоне и сделайте его видимым, затем нажмите «Найти заново».");
            LinearLayout actions = new LinearLayout(this);
            // The label follows `discovering`; both labels go to the same `LinksActionTask` code
            // 0.
            actions.addView(SplitScreenUtils.createActionLabel(this, discovering ? "Остановить поиск" : "Найти заново", 19, new LinksActionTask(this, 0)), new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(this, 60), 1));
            TextView visible = SplitScreenUtils.createActionLabel(this, "Машина видима", 19, new LinksActionTask(this, 1));
            LinearLayout.LayoutParams visibleParams = new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(this, 60), 1);
            visibleParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 10);
            actions.addView(visible, visibleParams);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = SplitScreenUtils.floatDpToPx(this, 20);
            contentLayout.addView(actions, actionParams);
            addDescription("Нажмите на телефон, чтобы сопрячь и сразу подключить его как источник музыки. На iPhone после сопряжения разрешите «Синхронизацию контактов и медиатеки». Долгое нажатие на сопряжённый телефон — удалить сопряжение.");
        } else {
            // `registerReceiver` with a null receiver registers nothing and returns the last
            // sticky broadcast for the action, or null if there is none.
            Intent ap = registerReceiver(null, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
            // With no sticky broadcast, the state is taken as 0.
            int state = ap == null ? 0 : ap.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            boolean enabled = state == 13;
            boolean changing = state == 10 || state == 12;
            addStatusCard("Точка доступа", enabled ? "Раздаёт интернет" : changing ? "Переключается…" : "Выключена", enabled, changing, new LinksToggleTask(this, enabled, 1));
            addDescription("Точка доступа раздаёт интернет машины телефонам и планшетам в салоне. Имя и пароль сети задаются в системных настройках точки доступа.");
        }
    }

    /**
     * Appends a title, subtitle and toggle card. `ConditionalTask` receives the busy flag together
     * with the toggle action.
     */
    public final void addStatusCard(String title, String subtitle, boolean enabled, boolean busy, Runnable toggle) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(SplitScreenUtils.floatDpToPx(this, 22), SplitScreenUtils.floatDpToPx(this, 16), SplitScreenUtils.floatDpToPx(this, 16), SplitScreenUtils.floatDpToPx(this, 16));
        card.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(this, 28), SplitScreenUtils.floatDpToPx(this, 1.5f)));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(SplitScreenUtils.createTextView(this, title, 22, SplitScreenUtils.idleTextColor, true));
        TextView sub = SplitScreenUtils.createTextView(this, subtitle, 17, SplitScreenUtils.accentColor, false);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = SplitScreenUtils.floatDpToPx(this, 6);
        labels.addView(sub, subParams);
        card.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Label priority: busy shows "…", otherwise on or off.
        TextView toggle_view = SplitScreenUtils.createActionLabel(this, busy ? "…" : enabled ? "Вкл" : "Выкл", 19, new ConditionalTask(busy, toggle));
        SplitScreenUtils.setRoundBackground(toggle_view, enabled, 26);
        card.addView(toggle_view, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(this, 120), SplitScreenUtils.floatDpToPx(this, 56)));
        contentLayout.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends a bold accent-coloured caption. The 24 dp top margin separates it from the section
     * above.
     */
    public final void addSectionHeader(String text) {
        TextView header = SplitScreenUtils.createTextView(this, text, 18, SplitScreenUtils.accentColor, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = SplitScreenUtils.floatDpToPx(this, 24);
        params.bottomMargin = SplitScreenUtils.floatDpToPx(this, 4);
        params.leftMargin = SplitScreenUtils.floatDpToPx(this, 6);
        contentLayout.addView(header, params);
    }

    /**
     * Multi-line muted text with 1.2× line spacing for hints under a section.
     */
    public final void addDescription(String text) {
        TextView description = SplitScreenUtils.createTextView(this, text, 16, SplitScreenUtils.accentSoftColor, false);
        description.setSingleLine(false);
        description.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = SplitScreenUtils.floatDpToPx(this, 14);
        params.leftMargin = SplitScreenUtils.floatDpToPx(this, 6);
        contentLayout.addView(description, params);
    }

    /**
     * Appends one tappable list row. `alpha` dims only the icon; `selected` switches the
     * background style, the text tint and the subtitle colour.
     */
    public final void addDeviceRow(int icon, float alpha, String title, String subtitle, boolean selected, Runnable click, Runnable longClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(SplitScreenUtils.floatDpToPx(this, 20), SplitScreenUtils.floatDpToPx(this, 14), SplitScreenUtils.floatDpToPx(this, 18), SplitScreenUtils.floatDpToPx(this, 14));
        row.setBackground(new StateBackground(selected ? 3 : 2, SplitScreenUtils.floatDpToPx(this, 24), SplitScreenUtils.floatDpToPx(this, 1.5f)));
        SplitScreenUtils.applyTextTint(row, selected);
        View iconView = SplitScreenUtils.createIcon(this, icon, SplitScreenUtils.idleTextColor);
        iconView.setAlpha(alpha);
        row.addView(iconView, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(this, 34), SplitScreenUtils.floatDpToPx(this, 34)));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = SplitScreenUtils.createTextView(this, title, 20, SplitScreenUtils.idleTextColor, true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // An empty or null subtitle leaves the row with a single title line.
        if (!TextUtils.isEmpty(subtitle)) {
            TextView subView = SplitScreenUtils.createTextView(this, subtitle, 16, selected ? 0xD9FFFFFF : SplitScreenUtils.accentColor, false);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subParams.topMargin = SplitScreenUtils.floatDpToPx(this, 4);
            labels.addView(subView, subParams);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = SplitScreenUtils.floatDpToPx(this, 18);
        row.addView(labels, textParams);
        // A listener is attached only when its action is non-null, so a null `click` or
        // `longClick` leaves the row without that action.
        if (click != null) row.setOnClickListener(new RunnableClickListener(click, 3));
        if (longClick != null) row.setOnLongClickListener(new LongClickAction(1, longClick));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = SplitScreenUtils.floatDpToPx(this, 10);
        contentLayout.addView(row, rowParams);
    }

    /**
     * Does nothing unless the adapter exists and is fully on.
     */
    public final void setBluetoothDiscovery(boolean start) {
        if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) return;
        try {
            if (start) {
                // Cancels a running search before restarting, so the search begins fresh.
                if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
                // Found devices are forgotten before each new search.
                discoveredDevices.clear();
                // `startDiscovery` returns false if the search could not start, and `discovering`
                // follows that result.
                discovering = bluetoothAdapter.startDiscovery();
            } else if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
                discovering = false;
            }
        } catch (SecurityException exception) {
            Log.w("LinksActivity", "No permission to search Bluetooth devices", exception);
        }
    }

    /**
     * Adds a network built from a scan result and switches to it. Passing a null password means an
     * open network; any other value, including an empty string, becomes a pre-shared key.
     */
    public final void connectToNetwork(ScanResult network, String password) {
        WifiConfiguration configuration = new WifiConfiguration();
        // `WifiConfiguration` expects the SSID and the key wrapped in double quotes for plain-text
        // values.
        configuration.SSID = "\"" + network.SSID + "\"";
        if (password == null) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = "\"" + password + "\"";
        }
        // `addNetwork` returns a negative id on failure. `enableNetwork` with true also disables
        // the other saved networks.
        int id = wifiManager.addNetwork(configuration);
        if (id < 0 || !wifiManager.enableNetwork(id, true)) {
            Toast.makeText(this, "Не удалось подключиться к " + network.SSID, Toast.LENGTH_SHORT).show();
        } else {
            // Runs only after the network was added and enabled; a failure shows a toast naming
            // the SSID instead.
            wifiManager.reconnect();
        }
    }

    /**
     * Queues an `ActionRunnable3` on the media client's `runWhenBound`, then rebuilds the list
     * straight away without waiting for it to run.
     */
    public final void showDeviceDialog(BluetoothDevice device) {
        String name = getDeviceName(device);
        OneOsMediaClient client = OneOsMediaClient.getInstance(this);
        client.runWhenBound(new ActionRunnable3(this, client, device, name));
        refreshContent();
    }

    /**
     * Substring test on the capabilities string: "[WPA2-PSK-CCMP][ESS]" contains "PSK" and counts
     * as secured, while "[ESS]" matches nothing and counts as open.
     */
    public static boolean isSecured(ScanResult network) {
        String capabilities = network.capabilities;
        return capabilities.contains("WEP") || capabilities.contains("PSK")
                || capabilities.contains("SAE") || capabilities.contains("EAP");
    }

    /**
     * Falls back to the hardware address when the name is empty or the permission is missing. For
     * example, a device that reports no name is listed by its address.
     */
    public static String getDeviceName(BluetoothDevice device) {
        String name = null;
        try { name = device.getName(); } catch (SecurityException ignored) {}
        return TextUtils.isEmpty(name) ? device.getAddress() : name;
    }

    /**
     * Calls `isConnected` by reflection. Any reflective or runtime failure, including unboxing a
     * null result, is reported as not connected.
     */
    public static boolean isDeviceConnected(BluetoothDevice device) {
        try {
            java.lang.reflect.Method method = BluetoothDevice.class.getMethod("isConnected");
            return (Boolean) method.invoke(device);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    // Removes the surrounding quotes from an SSID.
    public static String stripQuotes(String ssid) {
        // Requires length above 1, so a lone quote character is returned unchanged. "\"Cafe\""
        // becomes "Cafe", and "Cafe" is returned as is.
        if (ssid == null) return null;
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
