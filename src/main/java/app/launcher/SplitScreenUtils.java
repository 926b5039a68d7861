/*
 * Utility holder for the launcher's split-screen and floating-window features, plus its theme
 * colours and widget factories. Window commands go through Shizuku: the system activity,
 * activity-task and package manager interfaces are fetched through ShizukuBinderWrapper, cached in
 * static fields and then called by reflection. startSplit, openInWindow and restoreSplit save the
 * chosen components in the "home" preferences, work out the target rectangles, place each app with
 * launchInBounds and then hand the rectangles to OverlayManager. applyTheme rewrites the static
 * colour fields that the later view factories and the QR dialog read, so it must run before views
 * are built for new colours to show. Split presets are kept as a JSON array of "top|bottom"
 * strings.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

public abstract class SplitScreenUtils {
    /**
     * volatile so a theme change made by applyTheme on one thread is seen by readers on other
     * threads.
     */
    public static volatile boolean isDarkTheme;
    public static Typeface interTypeface;
    public static Bitmap iconBitmap;
    public static Bitmap backgroundBitmap;
    /**
     * Cached proxies for the three system interfaces; each is set on first use and reused by every
     * later call.
     */
    public static Object activityTaskBinder;
    public static Object activityManagerBinder;
    public static Object packageManagerBinder;
    /**
     * Each colour field below starts with the value that applyTheme gives when its flag is false,
     * until applyTheme first runs.
     */
    public static int bitmapWidth;
    public static int bitmapHeight;
    public static int idleTextColor = -1;
    public static int accentColor = -1377047563;
    public static int accentSoftColor = 1475079157;
    public static int cardColor = -15263977;
    public static int dialogBackgroundColor = -14277082;
    public static int dialogStrokeColor = -13421773;
    public static int primaryTextColor = -657931;
    public static int secondaryTextColor = -2829100;
    public static int accentTextColor = -6517505;

    /**
     * Rounds density times dp to the nearest pixel, e.g. density 1.5 and 7 dp give 10.5, which
     * becomes 11.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Adds 0.5 and truncates; this matches Math.round for zero or positive dp but rounds toward
     * zero for negative products.
     */
    public static int activityDpToPx(Activity context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static int floatDpToPx(Context context, float dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Display names in the same order as accentPalettes, so one index picks both the label and its
     * colours.
     */
    public static final String[] paletteNames = {"Фиолетовая", "Оранжевая", "Зелёная", "Синяя", "Вишнёвая"};

    /**
     * Each row holds three colours that applyTheme copies to StateBackground's middle, top and
     * bottom colours, in that order.
     */
    public static final int[][] accentPalettes = {
            {-7373825, -10797584, -11916064},
            {-24003, -34304, -3646976},
            {-12142592, -14709760, -15574528},
            {-12943407, -16758880, -16766370},
            {-4048285, -7464132, -10743766},
    };

    /**
     * Starts at -1, which no valid palette index can equal, so the first applyTheme call always
     * applies the colours.
     */
    public static int currentPalette = -1;

    /**
     * Reads the saved palette index and falls back to 0 when it is outside 0 to 4, so a bad stored
     * value cannot index past accentPalettes.
     */
    public static int accentPalette(Context context) {
        int value = context.getSharedPreferences("home", Context.MODE_PRIVATE)
                .getInt("gee_accent_palette", 0);
        return value >= 0 && value < accentPalettes.length ? value : 0;
    }

    /**
     * Returns true only when the flag or the palette changed; callers can use that to decide
     * whether to rebuild views.
     */
    public static boolean applyTheme(Context context) {
        int themeValue = context.getSharedPreferences("home", Context.MODE_PRIVATE)
                .getInt("gee_interface_theme", 1);
        int paletteValue = accentPalette(context);
        // The flag is true for theme value 0, or for value 2 when the configuration's night-mode
        // bits (mask 0x30) are anything but 0x20; value 1, the default, gives false.
        boolean dark = themeValue == 0
                || themeValue == 2
                && (context.getResources().getConfiguration().uiMode & 0x30) != 0x20;
        // Nothing changes when both the flag and the palette are unchanged, so repeated calls are
        // cheap.
        if (dark == isDarkTheme && paletteValue == currentPalette) {
            return false;
        }
        isDarkTheme = dark;
        currentPalette = paletteValue;
        int[] palette = accentPalettes[paletteValue];
        StateBackground.colorMiddle = palette[0];
        StateBackground.colorTop = palette[1];
        StateBackground.colorBottom = palette[2];
        idleTextColor = dark ? -15132385 : 0xFFFFFFFF;
        accentColor = dark ? -10987423 : -1377047563;
        accentSoftColor = dark ? -2141101717 : 1475079157;
        cardColor = dark ? -920843 : -15263977;
        dialogBackgroundColor = dark ? 0xFFFDFDFF : -14277082;
        dialogStrokeColor = dark ? -1644564 : 0xFF333333;
        primaryTextColor = dark ? -15132385 : 0xFFF5F5F5;
        secondaryTextColor = dark ? -10789786 : -2829100;
        // Accent text takes the palette's second colour, so it follows the palette choice rather
        // than the flag.
        accentTextColor = palette[1];
        // Also pushes matching colours into HomeActivity's static fields, so both classes change
        // together.
        HomeActivity.navBarColor = dark ? 0xFFF4F5F8 : Color.rgb(5, 17, 34);
        HomeActivity.panelColor = dark ? -419430401 : Color.argb(220, 9, 26, 47);
        HomeActivity.buttonColor = dark ? -421008913 : Color.argb(224, 27, 47, 73);
        HomeActivity.accentColor = dark ? -11452232 : Color.rgb(46, 150, 246);
        HomeActivity.lightTextColor = dark ? -15132385 : Color.rgb(250, 252, 255);
        HomeActivity.hintTextColor = dark ? -10789786 : Color.rgb(188, 204, 224);
        HomeActivity.darkTileColor = dark ? -1447184 : Color.rgb(35, 37, 40);
        HomeActivity.rippleTileColor = dark ? -2565406 : Color.rgb(64, 67, 71);
        HomeActivity.iconTextColor = dark ? -14671577 : Color.rgb(241, 242, 244);
        HomeActivity.mutedTextColor = dark ? -10329235 : Color.rgb(196, 199, 202);
        return true;
    }

    /**
     * Pixel constants used to inset windows from the screen edges; SPLIT_GAP is the space between
     * the two split panes.
     */
    private static final int WINDOW_TOP_MARGIN = 116;
    private static final int WINDOW_BOTTOM_MARGIN = 20;
    private static final int WINDOW_MARGIN = 20;
    private static final int SPLIT_GAP = 40;
    private static final String PREF_PRESETS = "split_presets";
    private static final int MAX_PRESETS = 6;
    private static final String PREF_WINDOW_AREA = "window_area";
    private static final String PREF_SPLIT_RATIO = "split_ratio";
    private static final float RATIO_MIN = 0.3f;
    private static final float RATIO_MAX = 0.7f;
    static final String KEY_SPLIT_TOP = "split_top";
    private static final String KEY_SPLIT_BOTTOM = "split_bottom";
    static final String KEY_WINDOW_APP = "window_app";
    /**
     * Every key that marks an active mode; clearAll and clearAllExcept walk this list.
     */
    private static final String[] ALL_MODE_KEYS = {KEY_SPLIT_TOP, KEY_SPLIT_BOTTOM, KEY_WINDOW_APP};

    public static SharedPreferences getHomePrefs(Context context) {
        return context.getSharedPreferences("home", Context.MODE_PRIVATE);
    }

    /**
     * Gives 150 pixels of bottom inset unless the bar controller reports the bar disabled and both
     * gee_status_bar and gee_status_hide_oneos are true, in which case it gives 0.
     */
    public static int getStatusBarOffset(Context context) {
        SharedPreferences prefs = getHomePrefs(context);
        return StatusBarController.isBarEnabled(prefs) || !prefs.getBoolean("gee_status_bar", false)
                || !prefs.getBoolean("gee_status_hide_oneos", false) ? 150 : 0;
    }

    /**
     * Any RuntimeException from Shizuku, for example when its binder is gone, counts as not
     * granted.
     */
    public static boolean isShizukuGranted() {
        try {
            return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true only when permission is already held; otherwise it asks Shizuku for permission
     * if its binder answers, shows a toast and returns false, so the caller must be retried after
     * the user acts.
     */
    public static boolean checkShizukuPermission(Context context) {
        if (isShizukuGranted()) {
            return true;
        }
        boolean requested = false;
        try {
            if (Shizuku.pingBinder()) {
                if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                    // Request code 7 is passed to Shizuku, which hands it back in its permission
                    // result callback.
                    Shizuku.requestPermission(7);
                }
                requested = true;
            }
        } catch (RuntimeException ignored) {
        }
        // The toast text depends on whether Shizuku was reachable: one asks the user to allow
        // access, the other asks them to start Shizuku.
        Toast.makeText(context, requested
                        ? "Разрешите GeeLauncher доступ в окне Shizuku и повторите"
                        : "Окна приложений работают через Shizuku: запустите его",
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * A saved rectangle is used only when it parses and is taller than 200 pixels; otherwise the
     * default spans the width minus 20-pixel margins from y=116 to half the screen height, e.g.
     * Rect(20,116,1900,540) on a 1920x1080 display.
     */
    public static Rect getWindowArea(Context context) {
        Rect saved = Rect.unflattenFromString(getHomePrefs(context).getString(PREF_WINDOW_AREA, ""));
        if (saved != null && saved.height() > 200) {
            return saved;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Rect(WINDOW_MARGIN, WINDOW_TOP_MARGIN,
                metrics.widthPixels - WINDOW_MARGIN, metrics.heightPixels / 2);
    }

    /**
     * Clamps the stored ratio to 0.3..0.7 with 0.5 as default, so neither pane can shrink below
     * 30% of the usable height.
     */
    public static float getSplitRatio(SharedPreferences prefs) {
        return Math.max(RATIO_MIN, Math.min(RATIO_MAX, prefs.getFloat(PREF_SPLIT_RATIO, 0.5f)));
    }

    /**
     * Splits the height between the top margin and the status bar inset into two stacked
     * rectangles; e.g. a height of 1080 with a 150 inset gives bottom 930, usable
     * 930-20-116-40=754, and ratio 0.5 makes the top pane 116..493 and the bottom pane 533..910.
     */
    public static Rect[] computeSplitRects(Context context, float ratio) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int top = WINDOW_TOP_MARGIN;
        int bottom = metrics.heightPixels - getStatusBarOffset(context);
        int usable = (bottom - WINDOW_BOTTOM_MARGIN - WINDOW_TOP_MARGIN) - SPLIT_GAP;
        int topHeight = Math.round(usable * ratio);
        int right = metrics.widthPixels - WINDOW_MARGIN;
        return new Rect[]{
                new Rect(WINDOW_MARGIN, top, right, top + topHeight),
                new Rect(WINDOW_MARGIN, top + topHeight + SPLIT_GAP, right, bottom - WINDOW_BOTTOM_MARGIN)};
    }

    /**
     * Removes the task of each stored app that is still running, then drops all three mode keys,
     * even for apps whose task was not found.
     */
    public static void clearAll(Context context) {
        for (String key : ALL_MODE_KEYS) {
            ComponentName app = getStoredComponent(context, key);
            int taskId = app == null ? -1 : findTaskIdForPackage(app.getPackageName());
            if (taskId >= 0) {
                removeTask(taskId);
            }
        }
        getHomePrefs(context).edit().remove(KEY_SPLIT_TOP).remove(KEY_SPLIT_BOTTOM)
                .remove(KEY_WINDOW_APP).apply();
    }

    /**
     * Instead of removing tasks, this moves each stored app's task out of bounded mode and
     * relaunches it without bounds, doing keepKey's app last.
     */
    public static void clearAllExcept(Context context, String keepKey) {
        for (String key : ALL_MODE_KEYS) {
            if (key.equals(keepKey)) {
                continue;
            }
            ComponentName app = getStoredComponent(context, key);
            if (app == null) {
                continue;
            }
            int taskId = findTaskIdForPackage(app.getPackageName());
            if (taskId >= 0) {
                // A null rectangle makes placeTask switch the task to windowing mode 1 with no
                // resize.
                placeTask(taskId, null, true);
            }
            // Runs even when no task was found, so the app is started in that case.
            startTask(context, app, null, null);
        }
        // Handled after the loop so that the kept app is the last one started.
        ComponentName keep = getStoredComponent(context, keepKey);
        if (keep != null) {
            int taskId = findTaskIdForPackage(keep.getPackageName());
            if (taskId >= 0) {
                placeTask(taskId, null, true);
            }
            startTask(context, keep, null, null);
        }
        // The kept key is cleared too, so afterwards no mode is recorded at all.
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
                .remove(KEY_SPLIT_TOP).remove(KEY_SPLIT_BOTTOM).remove(KEY_WINDOW_APP).apply();
    }

    /**
     * Grants each permission the package requests through the hidden IPackageManager method for
     * user 0 and returns how many calls succeeded.
     */
    public static int grantAllPermissions(Context context, String packageName) {
        int granted = 0;
        try {
            Object manager = getPackageManagerBinder();
            Method grant = manager.getClass().getMethod("grantRuntimePermission", String.class, String.class, int.class);
            String[] requested;
            try {
                requested = context.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package or one that requests nothing yields an empty list, so the
                // result is 0.
                requested = new String[0];
            }
            if (requested == null) {
                requested = new String[0];
            }
            for (String permission : requested) {
                try {
                    // A failure for one permission is skipped so the rest are still tried.
                    grant.invoke(manager, packageName, permission, 0);
                    granted++;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            // Failure to get the binder or find the method lands here; the count so far, 0, is
            // returned.
            Log.w("Bulk", "grant failed for " + packageName, e);
        }
        return granted;
    }

    /**
     * Searches the proxy's methods for the forceStopPackage overload taking (String, int) and
     * calls it for user 0; returns false when no such overload exists or the call fails.
     */
    public static boolean forceStopPackage(String packageName) {
        try {
            Object manager = getActivityManagerBinder();
            for (Method method : manager.getClass().getMethods()) {
                if (!method.getName().equals("forceStopPackage")) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 2 && params[0] == String.class && params[1] == int.class) {
                    method.invoke(manager, packageName, 0);
                    return true;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot stop " + packageName, e);
        }
        return false;
    }

    /**
     * Saves the pair before launching so restoreSplit can rebuild the same layout later, and
     * removes any single-window entry because the two modes cannot both be active.
     */
    public static void startSplit(Context context, ComponentName top, ComponentName bottom) {
        if (!checkShizukuPermission(context)) {
            return;
        }
        getHomePrefs(context).edit()
                .putString(KEY_SPLIT_TOP, top.flattenToString())
                .putString(KEY_SPLIT_BOTTOM, bottom.flattenToString())
                .remove(KEY_WINDOW_APP).apply();
        // The bottom app is launched before the top one; restoreSplit keeps the same order.
        Rect[] rects = computeSplitRects(context, getSplitRatio(context.getSharedPreferences("home", Context.MODE_PRIVATE)));
        launchInBounds(context, bottom, rects[1], null);
        launchInBounds(context, top, rects[0], null);
        // The flag must be set before showOverlays so the overlays are built for two panes.
        OverlayManager.splitMode = true;
        OverlayManager.showOverlays(context, rects);
    }

    /**
     * Single-window mode: stores the app, clears any split pair and launches the app into
     * getWindowArea; defaultIntent, when not null, is used instead of a launcher intent.
     */
    public static void openInWindow(Context context, ComponentName app, Intent defaultIntent) {
        if (!checkShizukuPermission(context)) {
            return;
        }
        getHomePrefs(context).edit().putString(KEY_WINDOW_APP, app.flattenToString())
                .remove(KEY_SPLIT_TOP).remove(KEY_SPLIT_BOTTOM).apply();
        // Wrapped in an array because showOverlays takes one rectangle per window.
        Rect[] bounds = {getWindowArea(context)};
        launchInBounds(context, app, bounds[0], defaultIntent);
        OverlayManager.splitMode = false;
        OverlayManager.showOverlays(context, bounds);
    }

    /**
     * Does nothing without a stored window app, Shizuku permission or a running task for that
     * package.
     */
    public static void bringWindowToFront(Context context) {
        ComponentName app = getStoredComponent(context, KEY_WINDOW_APP);
        if (app == null || !isShizukuGranted()) {
            return;
        }
        int taskId = findTaskIdForPackage(app.getPackageName());
        if (taskId < 0) {
            return;
        }
        try {
            // The five arguments pick the moveTaskToFront overload with five parameters, because
            // invokeActivityTaskManager matches on name and argument count only.
            invokeActivityTaskManager("moveTaskToFront", null, "com.android.shell", taskId, 0, null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot bring task " + taskId + " to front", e);
        }
    }

    /**
     * Entries that are not exactly two '|'-separated parts, or whose parts are not valid component
     * names, are skipped; a malformed JSON string stops parsing and returns what was read so far.
     */
    public static ArrayList<ComponentName[]> loadSplitPresets(Context context) {
        ArrayList<ComponentName[]> presets = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getHomePrefs(context).getString(PREF_PRESETS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                String[] parts = array.getString(i).split("\\|");
                if (parts.length != 2) {
                    continue;
                }
                ComponentName top = ComponentName.unflattenFromString(parts[0]);
                ComponentName bottom = ComponentName.unflattenFromString(parts[1]);
                if (top != null && bottom != null) {
                    presets.add(new ComponentName[]{top, bottom});
                }
            }
        } catch (JSONException ignored) {
        }
        return presets;
    }

    /**
     * Moves a pair to the front: an equal pair is removed first so it is not stored twice, then
     * the list is cut to the six newest entries.
     */
    public static void savePreset(Context context, ComponentName top, ComponentName bottom) {
        ArrayList<ComponentName[]> presets = loadSplitPresets(context);
        presets.removeIf(p -> p[0].equals(top) && p[1].equals(bottom));
        presets.add(0, new ComponentName[]{top, bottom});
        while (presets.size() > MAX_PRESETS) {
            presets.remove(presets.size() - 1);
        }
        savePresets(context, presets);
    }

    /**
     * Writes each pair as "top|bottom" using flattened component names, the format
     * loadSplitPresets expects.
     */
    public static void savePresets(Context context, ArrayList<ComponentName[]> presets) {
        JSONArray array = new JSONArray();
        for (ComponentName[] preset : presets) {
            array.put(preset[0].flattenToString() + "|" + preset[1].flattenToString());
        }
        getHomePrefs(context).edit().putString(PREF_PRESETS, array.toString()).apply();
    }

    /**
     * Builds a dialog with a message, a QR image, a scan hint and the URL's host, all coloured
     * from the current theme fields.
     */
    public static void showQrDialog(Activity context) {
        final Uri uri = Uri.parse(context.getString(R.string.geeapp_url));
        final Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The open button is added only when some activity can handle the URL, so pressing it
        // cannot hit a missing handler.
        final boolean canOpen = openIntent.resolveActivity(context.getPackageManager()) != null;

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(activityDpToPx(context, 24), activityDpToPx(context, 8),
                activityDpToPx(context, 24), activityDpToPx(context, 4));
        TextView message = new TextView(context);
        message.setText(context.getString(R.string.geeapp_message));
        message.setTextSize(15);
        message.setTextColor(secondaryTextColor);
        message.setLineSpacing(0f, 1.2f);
        content.addView(message);

        ImageView qr = new ImageView(context);
        qr.setImageResource(R.drawable.ic_geeapp_qr);
        GradientDrawable qrBack = new GradientDrawable();
        qrBack.setColor(Color.WHITE);
        qrBack.setCornerRadius(activityDpToPx(context, 12));
        qr.setBackground(qrBack);
        qr.setClipToOutline(true);
        // The full URL is used as the content description, so accessibility services read it in
        // place of the image.
        qr.setContentDescription(uri.toString());
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                activityDpToPx(context, 260), activityDpToPx(context, 260));
        qrParams.topMargin = activityDpToPx(context, 16);
        content.addView(qr, qrParams);

        TextView scanHint = new TextView(context);
        scanHint.setText(context.getString(R.string.geeapp_scan));
        scanHint.setTextSize(14);
        scanHint.setTextColor(primaryTextColor);
        scanHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = activityDpToPx(context, 12);
        content.addView(scanHint, hintParams);

        TextView hostLabel = new TextView(context);
        hostLabel.setText(uri.getHost());
        hostLabel.setTextSize(14);
        hostLabel.setTextColor(accentTextColor);
        hostLabel.setGravity(Gravity.CENTER);
        hostLabel.setTextIsSelectable(true);
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hostParams.topMargin = activityDpToPx(context, 4);
        content.addView(hostLabel, hostParams);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(context,
                        android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(R.string.geeapp_title)
                        .setView(content)
                        .setNegativeButton(R.string.geeapp_close, null);
        if (canOpen) {
            builder.setPositiveButton(R.string.geeapp_open, (dialog, which) -> {
                try {
                    // A failed start is ignored and the dialog simply closes.
                    context.startActivity(openIntent);
                } catch (RuntimeException ignored) {
                }
            });
        }
        AlertDialog dialog = builder.show();
        // Registers the dismiss call with HomeActivity so the activity can close this dialog
        // through its dismiss actions list.
        if (context instanceof HomeActivity) {
            ((HomeActivity) context).dialogDismissActions.add(Objects.requireNonNull(dialog)::dismiss);
        }
        // Button colours are set after show() because AlertDialog creates its buttons only when it
        // is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(secondaryTextColor);
        if (canOpen) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentTextColor);
        }
        Window window = dialog.getWindow();
        GradientDrawable windowBack = new GradientDrawable();
        windowBack.setColor(dialogBackgroundColor);
        windowBack.setCornerRadius(activityDpToPx(context, 28));
        // A stroke colour of 0 means no border.
        if (dialogStrokeColor != 0) {
            windowBack.setStroke(activityDpToPx(context, 1), dialogStrokeColor);
        }
        window.setBackgroundDrawable(windowBack);
        // The width is the screen width minus 48 dp, but at most 520 dp.
        window.setLayout(Math.min(context.getResources().getDisplayMetrics().widthPixels
                - activityDpToPx(context, 48), activityDpToPx(context, 520)), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Recolours a view tree: text views get their text colour, image views a colour filter, and
     * groups pass the call to every child; white is used when active, idleTextColor otherwise.
     */
    public static void applyTextTint(View view, boolean active) {
        int color = active ? 0xFFFFFFFF : idleTextColor;
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyTextTint(((ViewGroup) view).getChildAt(i), active);
            }
        }
    }

    /**
     * The state code given to StateBackground is 3 when active and 2 otherwise; after
     * applyTextTint the text colour is set to primaryTextColor, so the final text colour does not
     * depend on active.
     */
    public static void styleChip(Context context, TextView chip, boolean active) {
        chip.setSelected(active);
        chip.setBackground(new StateBackground(active ? 3 : 2, dpToPx(context, 22),
                dpToPx(context, 1)));
        applyTextTint(chip, active);
        chip.setTextColor(primaryTextColor);
        chip.setTypeface(getInterTypeface(context, active ? 700 : 500));
    }

    /**
     * Equal-weight, zero-width chips share the row width; every chip after the first gets a 10 dp
     * left gap.
     */
    public static void addWeightedChild(LinearLayout row, TextView chip) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (row.getChildCount() > 0) {
            params.leftMargin = dpToPx(row.getContext(), 10);
        }
        row.addView(chip, params);
    }

    /**
     * The size is given in the default sp unit and multiplied by 1.25, so 12 becomes 15 sp.
     */
    public static TextView createLabel(Context context, String text, float textSp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(textSp * 1.25f);
        label.setTextColor(color);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setTypeface(getInterTypeface(context, 400));
        return label;
    }

    /**
     * Uses dip units, so the size ignores the user's font scale, unlike createLabel.
     */
    public static TextView createTextView(Context context, String text, float textSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSp);
        view.setTextColor(color);
        view.setTypeface(getInterTypeface(context, bold ? 700 : 400));
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        return view;
    }

    public static TextView createTitle(DensityActivity context, String text, float textSp) {
        TextView view = createLabel(context, text, textSp, primaryTextColor);
        view.setTypeface(getInterTypeface(context, 700));
        return view;
    }

    public static Button createButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(primaryTextColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
        button.setAllCaps(false);
        // Both minimum heights are cleared so the 14 dp vertical padding alone sets the height.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dpToPx(context, 20), dpToPx(context, 14),
                dpToPx(context, 20), dpToPx(context, 14));
        button.setBackground(new StateBackground(2, dpToPx(context, 22),
                dpToPx(context, 1)));
        button.setTypeface(getInterTypeface(context, 600));
        return button;
    }

    public static ImageView createIcon(Context context, int resId, int tint) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(resId);
        // A tint of 0 leaves the image uncoloured.
        if (tint != 0) {
            icon.setColorFilter(tint);
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return icon;
    }

    /**
     * A vertical card with 28 dp side padding, 24 dp vertical padding and a 16 dp bottom margin,
     * drawn with StateBackground state code 1.
     */
    public static LinearLayout createCard(DensityActivity context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(context, 28);
        int paddingVertical = dpToPx(context, 24);
        card.setPadding(padding, paddingVertical, padding, paddingVertical);
        card.setBackground(new StateBackground(1, dpToPx(context, 30),
                dpToPx(context, 2)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 0, 0, dpToPx(context, 16));
        card.setLayoutParams(layout);
        return card;
    }

    /**
     * Existing LinearLayout params keep their other fields; any other params are replaced by
     * match-parent width and wrap-content height.
     */
    public static void setTopMargin(View view, int topDp) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        LinearLayout.LayoutParams params = lp instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) lp : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(view.getContext(), topDp);
        view.setLayoutParams(params);
    }

    /**
     * A centred bold label whose click runs onClick, drawn in the inactive round style with a 27
     * dp radius.
     */
    public static TextView createActionLabel(Context context, String text, float textSp, Runnable onClick) {
        TextView label = createTextView(context, text, textSp, idleTextColor, true);
        label.setGravity(Gravity.CENTER);
        label.setOnClickListener(view -> onClick.run());
        setRoundBackground(label, false, 27);
        return label;
    }

    /**
     * The radius and the 1.5 dp stroke are converted with float rounding, then the children are
     * tinted to match the active state.
     */
    public static void setRoundBackground(View view, boolean active, float radiusDp) {
        view.setBackground(new StateBackground(active ? 3 : 2,
                floatDpToPx(view.getContext(), radiusDp), floatDpToPx(view.getContext(), 1.5f)));
        applyTextTint(view, active);
    }

    public static GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    // In-place box blur with radius 5, along rows when horizontal, otherwise along columns.
    public static void boxBlur(int[] pixels, int width, int height, boolean horizontal) {
        // A line is a row when horizontal and a column otherwise; length is the number of pixels
        // along it.
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Results go into a separate buffer because the running sum must keep reading the original
        // pixels until the whole line is done.
        int[] blurred = new int[length];
        for (int line = 0; line < lines; line++) {
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            // Seeds the sum for the window centred on position 0: the five offsets before the
            // start count as pixel 0, so that edge pixel is weighted six times; offsets past the
            // end are clamped when the line is shorter than six pixels.
            for (int offset = -5; offset <= 5; offset++) {
                int pos;
                if (offset < 0) {
                    pos = 0;
                } else if (offset >= length) {
                    pos = length - 1;
                } else {
                    pos = offset;
                }
                int color = pixels[horizontal ? line * width + pos : pos * width + line];
                // Alpha uses an unsigned shift so a set top bit does not make the sum negative;
                // each channel sum is at most 11*255=2805, which fits easily.
                alpha += color >>> 24;
                red += color >> 16 & 0xff;
                green += color >> 8 & 0xff;
                blue += color & 0xff;
            }
            for (int pos = 0; pos < length; pos++) {
                // Each channel is the window average over 11 samples, cut down to an integer.
                blurred[pos] = alpha / 11 << 24 | red / 11 << 16 | green / 11 << 8 | blue / 11;
                // Slides the window one step: the pixel at pos-5 leaves and the one at pos+6
                // enters, both clamped to the line ends, so each step costs a constant amount of
                // work.
                int leaving = pos - 5;
                if (leaving < 0) {
                    leaving = 0;
                } else if (leaving >= length) {
                    leaving = length - 1;
                }
                int removed = pixels[horizontal ? line * width + leaving : leaving * width + line];
                int entering = pos + 6;
                if (entering < 0) {
                    entering = 0;
                } else if (entering >= length) {
                    entering = length - 1;
                }
                int added = pixels[horizontal ? line * width + entering : entering * width + line];
                alpha += (added >>> 24) - (removed >>> 24);
                red += (added >> 16 & 0xff) - (removed >> 16 & 0xff);
                green += (added >> 8 & 0xff) - (removed >> 8 & 0xff);
                blue += (added & 0xff) - (removed & 0xff);
            }
            for (int pos = 0; pos < length; pos++) {
                // Copies the finished line back; other lines read different indices, so later
                // lines see no half-written data.
                pixels[horizontal ? line * width + pos : pos * width + line] = blurred[pos];
            }
        }
    }

    /**
     * Returns the first running task whose base activity, or top activity when there is no base,
     * belongs to the package; -1 when there is none or the task list could not be read.
     */
    public static int findTaskIdForPackage(String packageName) {
        for (ActivityManager.RunningTaskInfo task : getRunningTasks()) {
            ComponentName component = task.baseActivity != null ? task.baseActivity : task.topActivity;
            if (component != null && component.getPackageName().equals(packageName)) {
                return task.taskId;
            }
        }
        return -1;
    }

    /**
     * An existing task is moved into the bounds and brought forward with a plain start; otherwise
     * the app is started with launch bounds and a DispatchRunnable is posted on the main thread
     * 700 ms later.
     */
    public static void launchInBounds(Context context, ComponentName component, Rect bounds, Intent intent) {
        int taskId = findTaskIdForPackage(component.getPackageName());
        // placeTask must succeed for the short path; on failure the app is started with bounds as
        // if no task existed.
        if (taskId >= 0 && placeTask(taskId, bounds, true)) {
            startTask(context, component, null, intent);
            return;
        }
        startTask(context, component, bounds, intent);
        new Handler(Looper.getMainLooper()).postDelayed(
                new DispatchRunnable(component, bounds, 24), 700);
    }

    /**
     * Without an intent a launcher intent for the component is built with NEW_TASK, so a
     * non-activity context can start it; a given intent is used as is.
     */
    public static void startTask(Context context, ComponentName component, Rect bounds, Intent intent) {
        try {
            if (intent == null) {
                intent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(component)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            if (bounds == null) {
                context.startActivity(intent);
                return;
            }
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchBounds(bounds);
            // The launch windowing mode is set by reflection with value 5; any failure here or in
            // startActivity is logged and swallowed.
            ActivityOptions.class.getMethod("setLaunchWindowingMode", int.class).invoke(options, 5);
            context.startActivity(intent, options.toBundle());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot start " + component, e);
        }
    }

    /**
     * Returns true if the system call raised no exception and false otherwise.
     */
    public static boolean openRecentTask(int taskId) {
        try {
            invokeActivityTaskManager("startActivityFromRecents", taskId, null);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot open task " + taskId, e);
            return false;
        }
    }

    /**
     * Switches the task to windowing mode 1 when bounds is null and to mode 6 otherwise, then
     * resizes it.
     */
    public static boolean placeTask(int taskId, Rect bounds, boolean focusable) {
        try {
            invokeActivityTaskManager("setTaskWindowingMode", taskId, bounds == null ? 1 : 6, focusable);
            if (bounds != null) {
                // Two resize calls: first with the bottom edge one pixel higher, then with the
                // exact bounds, so the final call always differs from the size before it.
                invokeActivityTaskManager("resizeTask", taskId, new Rect(bounds.left, bounds.top,
                        bounds.right, bounds.bottom - 1), 0);
                invokeActivityTaskManager("resizeTask", taskId, bounds, 0);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot place task " + taskId, e);
            return false;
        }
    }

    public static void removeTask(int taskId) {
        try {
            invokeActivityTaskManager("removeTask", taskId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot remove task " + taskId, e);
        }
    }

    /**
     * Asks for at most 32 tasks; any failure gives an empty list, so lookups then return -1.
     */
    public static List<ActivityManager.RunningTaskInfo> getRunningTasks() {
        try {
            return (List<ActivityManager.RunningTaskInfo>) invokeActivityTaskManager("getTasks", 32);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeClimate", "Cannot list tasks", e);
            return new ArrayList<>();
        }
    }

    /**
     * Builds the IActivityManager proxy once by calling the hidden Stub.asInterface on the
     * Shizuku-wrapped system binder; errors go to the caller and nothing is cached.
     */
    public static Object getActivityManagerBinder() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (activityManagerBinder == null) {
            IBinder binder = SystemServiceHelper.getSystemService(Context.ACTIVITY_SERVICE);
            Method asInterface = Class.forName("android.app.IActivityManager$Stub").getMethod("asInterface", IBinder.class);
            activityManagerBinder = asInterface.invoke(null, new ShizukuBinderWrapper(binder));
        }
        return activityManagerBinder;
    }

    /**
     * Same lazy pattern for IPackageManager under the "package" service name.
     */
    public static Object getPackageManagerBinder() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (packageManagerBinder == null) {
            IBinder binder = SystemServiceHelper.getSystemService("package");
            Method asInterface = Class.forName("android.content.pm.IPackageManager$Stub").getMethod("asInterface", IBinder.class);
            packageManagerBinder = asInterface.invoke(null, new ShizukuBinderWrapper(binder));
        }
        return packageManagerBinder;
    }

    /**
     * Calls the first public method whose name and parameter count match args; argument types are
     * not checked, so when overloads share a count, whichever getMethods lists first is used.
     */
    public static Object invokeActivityTaskManager(String methodName, Object... args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (activityTaskBinder == null) {
            IBinder binder = SystemServiceHelper.getSystemService("activity_task");
            Method asInterface = Class.forName("android.app.IActivityTaskManager$Stub").getMethod("asInterface", IBinder.class);
            activityTaskBinder = asInterface.invoke(null, new ShizukuBinderWrapper(binder));
        }
        for (Method method : activityTaskBinder.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                return method.invoke(activityTaskBinder, args);
            }
        }
        // No match for the name and count throws, which every caller catches and logs.
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Returns null when the key is absent or its value does not parse as a component name.
     */
    public static ComponentName getStoredComponent(Context context, String preferenceName) {
        return ComponentName.unflattenFromString(getHomePrefs(context).getString(preferenceName, ""));
    }

    /**
     * Rebuilds a saved split without the permission check and without writing preferences; nothing
     * happens unless both stored components parse.
     */
    public static void restoreSplit(Context context) {
        ComponentName top = getStoredComponent(context, KEY_SPLIT_TOP);
        ComponentName bottom = getStoredComponent(context, KEY_SPLIT_BOTTOM);
        if (top == null || bottom == null) {
            return;
        }
        Rect[] rects = computeSplitRects(context, getSplitRatio(context.getSharedPreferences("home", Context.MODE_PRIVATE)));
        launchInBounds(context, bottom, rects[1], null);
        launchInBounds(context, top, rects[0], null);
        OverlayManager.splitMode = true;
        OverlayManager.showOverlays(context, rects);
    }

    /**
     * Moves the app's task out of bounded mode as not focusable, then starts HomeActivity with
     * NEW_TASK so this works from a non-activity context.
     */
    public static void closeAndGoHome(Context context, ComponentName app) {
        int taskId = findTaskIdForPackage(app.getPackageName());
        if (taskId >= 0) {
            placeTask(taskId, null, false);
        }
        context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Loads the font resource once and caches it; each call passes the cached face and the weight
     * to GraphicsUtils.withWeight.
     */
    public static Typeface getInterTypeface(Context context, int weight) {
        if (interTypeface == null) {
            interTypeface = context.getResources().getFont(R.font.inter_tight);
        }
        return GraphicsUtils.withWeight(interTypeface, weight);
    }
}
