/*
 * Shows every launchable app in a searchable grid over a blurred backdrop, either as the plain
 * drawer or, with a mode extra, as a picker with a hint line. The app list is queried on a
 * background thread, reusing HomeActivity's shared cache when it is set, and handed to the UI
 * thread. There showApps snapshots apps into allApps, and applyFilter sorts that snapshot by the
 * saved order and refills apps from the search text and the hidden set. Hidden apps and the order
 * are JSON string arrays in the "home" preferences. readMode resets the picker state on every
 * start or new intent, and launchedExternal makes the next onResume reload the list once.
 */
package com.renverix.atlaslauncher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.ActionBroadcastReceiver;
import app.launcher.ActionClickListener3;
import app.launcher.AppClickListener;
import app.launcher.AppDragListener;
import app.launcher.AppEntry;
import app.launcher.AppListAdapter;
import app.launcher.AppLongClickListener;
import app.launcher.BlurredBackdropDrawable;
import app.launcher.ComponentOrderFunction;
import app.launcher.DensityActivity;
import app.launcher.DispatchRunnable;
import app.launcher.MultiActionTask;
import app.launcher.PackageActionTask;
import app.launcher.SearchTextWatcher;
import app.launcher.SplitScreenUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app drawer: search, launch, hide and reorder apps, the app menu, and the picker for a window
 * or split pane when started with a mode.
 */
public final class AllAppsActivity extends DensityActivity {

    /**
     * The filtered list behind the grid. applyFilter clears and refills this same list object in
     * place, then notifies the adapter.
     */
    public ArrayList<AppEntry> apps = new ArrayList<>();
    /** Every launchable app in the saved order; apps is what the filter leaves of it. */
    public ArrayList<AppEntry> allApps = new ArrayList<>();
    public AppListAdapter adapter;
    /**
     * The app menu dialog while it is open. The dismiss listener in showAppMenu sets it back to
     * null, so a non-null value means the menu is showing.
     */
    public Object appMenu;
    /**
     * True whenever a mode extra is present. readMode derives it from mode on every intent.
     */
    public boolean locked;
    public AppEntry draggedApp;
    public boolean dragMoved;
    public float dragStartX;
    public float dragStartY;
    /**
     * Flattened component names, read once in onCreate from hidden_apps. The linked set drops
     * duplicates and keeps file order.
     */
    public final LinkedHashSet<String> hiddenApps = new LinkedHashSet<>();
    /**
     * Flipped by the header toggle. While true, applyFilter keeps hidden apps in the list instead
     * of skipping them.
     */
    public boolean hideMode;
    /**
     * The "mode" extra of the latest intent. Null means the plain drawer, "new_split" and "split"
     * pick a pane, and any other value picks a window.
     */
    public String mode;
    /**
     * Reset to null by every readMode, so nothing chosen under an earlier intent carries into the
     * next one.
     */
    public AppEntry pendingSplit;
    public TextView hintView;
    public TextView hideToggle;
    public EditText searchField;
    /**
     * Consumed by onResume. It is reset there before the reload, so one return triggers exactly
     * one reload.
     */
    public boolean launchedExternal;
    /**
     * Registered in onCreate for the theme-change broadcast and unregistered in onDestroy; its
     * handling is inside ActionBroadcastReceiver.
     */
    public final ActionBroadcastReceiver themeReceiver = new ActionBroadcastReceiver(this, 0);

    /** The dock's "all apps" button. */
    public static void launch(Context ctx) {
        open(ctx);
    }

    /** Opens the drawer chosen in settings, or the built-in one. */
    public static void open(Context ctx) {
        // The setting holds a flattened component name. An empty value means none is chosen, and
        // unflattenFromString is skipped.
        String chosen = ctx.getSharedPreferences("home", Context.MODE_PRIVATE).getString("drawer_activity", "");
        // unflattenFromString gives null for a string without a package/class separator, which
        // also falls through to the built-in drawer below.
        ComponentName component = chosen.isEmpty() ? null : ComponentName.unflattenFromString(chosen);
        if (component != null) {
            try {
                // NEW_TASK is needed because ctx need not be an activity, for example the dock's
                // context.
                ctx.startActivity(new Intent(Intent.ACTION_MAIN).setComponent(component)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                // The chosen drawer is gone: the built-in one opens instead.
            }
        }
        ctx.startActivity(new Intent(ctx, AllAppsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the built-in drawer as a picker for a window or split pane. */
    public static void start(Context ctx, String mode) {
        // CLEAR_TOP with SINGLE_TOP reuses a drawer already on top and delivers the intent to
        // onNewIntent instead of stacking a second drawer. readMode then picks up the new mode
        // there.
        ctx.startActivity(new Intent(ctx, AllAppsActivity.class).putExtra("mode", mode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplitScreenUtils.applyTheme(this);
        try {
            JSONArray hidden = new JSONArray(getSharedPreferences("home", Context.MODE_PRIVATE).getString("hidden_apps", "[]"));
            // A malformed hidden_apps value throws out of this loop. The catch then empties the
            // set, so entries read before the failure are dropped too and nothing stays hidden.
            for (int i = 0; i < hidden.length(); i++) hiddenApps.add(hidden.getString(i));
        } catch (JSONException e) {
            hiddenApps.clear();
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new BlurredBackdropDrawable());
        // A tap on the bare backdrop uses the same listener kind and argument as the close label
        // below.
        root.setOnClickListener(new ActionClickListener3(0, this));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(28), dp(20), dp(28), 0);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(SplitScreenUtils.createTextView(this, "Приложения", 30f, SplitScreenUtils.idleTextColor, true));
        searchField = new EditText(this);
        searchField.setHint("Поиск");
        searchField.setSingleLine(true);
        searchField.setTextColor(SplitScreenUtils.idleTextColor);
        searchField.addTextChangedListener(new SearchTextWatcher(this));
        // Zero width with weight 1 makes the search field take all the width the title, hide
        // toggle and close label leave over.
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        searchParams.setMargins(dp(24), 0, dp(24), 0);
        header.addView(searchField, searchParams);
        hideToggle = SplitScreenUtils.createActionLabel(this, "Скрыть приложения", 18f, this::toggleHideMode);
        header.addView(hideToggle);
        TextView close = SplitScreenUtils.createTextView(this, "Закрыть", 18f, SplitScreenUtils.accentColor, true);
        close.setPadding(dp(18), dp(12), 0, dp(12));
        close.setOnClickListener(new ActionClickListener3(0, this));
        header.addView(close);
        column.addView(header);
        hintView = SplitScreenUtils.createTextView(this, "", 16f, SplitScreenUtils.accentColor, false);
        column.addView(hintView);
        GridView grid = new GridView(this);
        // AUTO_FIT with a 180 dp column fits as many columns as the width allows. On a 1000 dp
        // window, 944 dp remain after the 28 dp side paddings, which gives 5 columns.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(180));
        grid.setVerticalSpacing(dp(8));
        adapter = new AppListAdapter(0, this);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AppClickListener(this));
        grid.setOnItemLongClickListener(new AppLongClickListener(this, grid));
        grid.setOnDragListener(new AppDragListener(this, grid));
        // Zero height with weight 1 gives the grid all the height under the header and hint, so it
        // scrolls within that area.
        column.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // readMode writes hintView, so it must run after the views exist.
        readMode(getIntent());
        registerReceiver(themeReceiver, new IntentFilter("com.geely.geelauncher.THEME_CHANGED"));
        // Runs last, after the adapter exists, since the loaded list ends up in it.
        loadApps();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent);
        readMode(intent);
    }

    public final void readMode(Intent intent) {
        mode = intent.getStringExtra("mode");
        pendingSplit = null;
        locked = mode != null;
        // Two named modes get their own pane hints. Any other non-null mode gets the window hint,
        // and no mode gets an empty hint.
        hintView.setText("new_split".equals(mode) ? "Выберите приложение для верхней половины."
                : "split".equals(mode) ? "Выберите приложение для второй половины."
                : mode != null ? "Выберите приложение для окна." : "");
        // GONE rather than INVISIBLE, so the plain drawer leaves no blank line above the grid.
        hintView.setVisibility(mode == null ? TextView.GONE : TextView.VISIBLE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // After the uninstall or app-details screen the package may be gone.
        if (launchedExternal) {
            launchedExternal = false;
            // Clearing HomeActivity's shared cache makes loadApps query the package manager again,
            // so removed or changed packages drop out.
            HomeActivity.appsCache = null;
            loadApps();
        }
    }

    @Override
    public final void onDestroy() {
        unregisterReceiver(themeReceiver);
        super.onDestroy();
    }

    public final void loadApps() {
        // The package query runs off the UI thread. The result is copied into a new list first, so
        // later sorting and filtering never touch the cache shared with HomeActivity.
        new Thread(() -> {
            List<AppEntry> source = HomeActivity.appsCache != null ? HomeActivity.appsCache : HomeActivity.loadApps(this);
            ArrayList<AppEntry> list = new ArrayList<>(source);
            runOnUiThread(new DispatchRunnable(this, list, 0));
        }, "all-apps").start();
    }

    public final void showApps() {
        // The background load can finish after the activity is destroyed. The list is then dropped
        // without touching any view.
        if (isDestroyed()) return;
        // allApps becomes a separate copy, because applyFilter clears apps and then rebuilds it
        // from allApps.
        allApps = new ArrayList<>(apps);
        applyFilter();
    }

    public final void applyFilter() {
        // The query is trimmed and lower-cased with the root locale, and labels are lowered the
        // same way below. List.sort is stable, so apps with equal order keys keep their previous
        // relative order. For example, "  Maps " becomes "maps" and matches the label "City Maps".
        String query = searchField.getText().toString().trim().toLowerCase(Locale.ROOT);
        // A drag changes the saved order, which the full list follows.
        allApps.sort(Comparator.comparingInt(new ComponentOrderFunction(loadSavedOrder())));
        // Cleared in place, so the adapter keeps the same list object.
        apps.clear();
        for (AppEntry entry : allApps) {
            // Hidden apps are left out, except in hide mode, where they show dimmed.
            if (!hideMode && hiddenApps.contains(entry.component.flattenToString())) continue;
            // An empty query keeps every remaining entry. Otherwise the label is matched without
            // regard to case, and the package name as it stands. For example, the query "com.ex"
            // matches package "com.example.app" but not "Com.Ex".
            if (query.isEmpty() || entry.label.toLowerCase(Locale.ROOT).contains(query)
                    || entry.component.getPackageName().contains(query)) {
                apps.add(entry);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public final void toggleHideMode() {
        // The filter runs again at once, so hidden apps appear or disappear as soon as the mode
        // flips.
        hideMode = !hideMode;
        hideToggle.setText(hideMode ? "Готово" : "Скрыть приложения");
        applyFilter();
    }

    public final ArrayList loadSavedOrder() {
        ArrayList<String> order = new ArrayList<>();
        try {
            // all_apps_order is a JSON array of flattened component strings. The raw ArrayList is
            // handed to ComponentOrderFunction as the sort key source.
            JSONArray array = new JSONArray(getSharedPreferences("home", Context.MODE_PRIVATE).getString("all_apps_order", "[]"));
            for (int i = 0; i < array.length(); i++) order.add(array.getString(i));
        } catch (JSONException e) {
            // An unreadable order gives an empty list, never a partial one.
            order.clear();
        }
        return order;
    }

    public final void showAppMenu(AppEntry app) {
        String pkg = app.component.getPackageName();
        // labels and actions are parallel lists. Index i of one always pairs with index i of the
        // other, because every branch below adds to both.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        // The stop entry is offered only when Shizuku permission is granted, so the remaining
        // entries shift up by one otherwise.
        if (SplitScreenUtils.isShizukuGranted()) {
            labels.add("Остановить");
            actions.add(new MultiActionTask(this, app, pkg, 0));
        }
        labels.add("О приложении");
        actions.add(new PackageActionTask(this, pkg));
        // Packages flagged as system get no third entry.
        if (!isSystemApp(pkg)) {
            labels.add("Удалить");
            actions.add(new PackageActionTask(this, app, pkg));
        }
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(app.label)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .create();
        // Clearing appMenu on every dismissal, whether by selection or cancel, keeps it null
        // whenever no menu shows.
        dialog.setOnDismissListener(d -> appMenu = null);
        appMenu = dialog;
        dialog.show();
    }

    public final boolean isSystemApp(String pkg) {
        try {
            // Tests the FLAG_SYSTEM bit. A package removed in the meantime throws
            // NameNotFoundException and counts as non-system.
            return (getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final int dp(int v) {
        return SplitScreenUtils.dpToPx(this, v);
    }

    public final Drawable roundedRect(int color, int radiusDp) {
        return SplitScreenUtils.createRoundedDrawable(color, dp(radiusDp));
    }

    public final TextView createLabel(int sizeDp, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        label.setTextColor(SplitScreenUtils.idleTextColor);
        // Weight 400 is the regular weight of the Inter face.
        Typeface typeface = SplitScreenUtils.getInterTypeface(this, 400);
        label.setTypeface(typeface);
        return label;
    }
}
