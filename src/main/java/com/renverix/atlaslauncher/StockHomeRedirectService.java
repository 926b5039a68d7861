/*
 * Watches window-state changes on the default display and, when the stock launcher's package comes
 * to the front, starts this launcher's home screen or drawer instead. Which redirects are on comes
 * from the "home" preferences, read on connection and again whenever update pushes them into the
 * running instance through the static instance field. The pause timestamp lets other code suspend
 * redirecting for a while.
 */
package com.renverix.atlaslauncher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import app.launcher.PrefsChangeListener;

/**
 * Brings the climate panel's «Домой» and «Все приложения», which open the stock Launcher3, back to
 * this launcher: a window of Launcher3 coming up is answered with HomeActivity, or with the drawer
 * when it is Launcher3's all-apps view.
 */
public final class StockHomeRedirectService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is non-null only while the service
     * is connected.
     */
    public static StockHomeRedirectService instance;
    /** Settings opens Launcher3 on purpose; until then nothing is redirected. */
    public static long redirectPausedUntil;
    public SharedPreferences prefs;
    public PrefsChangeListener prefsListener;
    public boolean homeRedirect;
    public boolean allAppsRedirect;

    /** Switched on in Android's accessibility settings, whether or not it runs yet. */
    public static boolean isEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName self = new ComponentName(context, StockHomeRedirectService.class);
        // The setting holds flattened component names joined by colons; each is unflattened before
        // comparing, so short and full class forms both match.
        for (String name : TextUtils.split(enabled, ":")) {
            if (self.equals(ComponentName.unflattenFromString(name))) return true;
        }
        return false;
    }

    public static boolean isRunning(Context context) {
        // The context is ignored; this reports a live connection, unlike isEnabled, which only
        // reads the setting.
        return instance != null;
    }

    public static void openAccessibilitySettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Экран специальных возможностей недоступен", Toast.LENGTH_SHORT).show();
        }
    }

    /** Makes a running service follow the current settings. */
    public static void update(Context context) {
        if (instance != null) instance.applyRedirectSettings(context.getSharedPreferences("home", Context.MODE_PRIVATE));
    }

    public final void applyRedirectSettings(SharedPreferences sp) {
        homeRedirect = sp.getBoolean("stock_home_redirect", false);
        allAppsRedirect = sp.getBoolean("stock_all_apps_redirect", false);
        AccessibilityServiceInfo info = getServiceInfo();
        // Before connection there is no info to change, but the two flags are already stored and
        // still gate onAccessibilityEvent.
        if (info == null) return;
        // With both off the service receives no events.
        info.eventTypes = homeRedirect || allAppsRedirect ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : 0;
        setServiceInfo(info);
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        prefs = getSharedPreferences("home", Context.MODE_PRIVATE);
        // Kept in a field so onDestroy can unregister the same object.
        prefsListener = new PrefsChangeListener(this, 2);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        applyRedirectSettings(prefs);
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // The pause is compared with elapsedRealtime in milliseconds, so a value of 0 never pauses
        // anything.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || SystemClock.elapsedRealtime() < redirectPausedUntil
                || event.getDisplayId() != Display.DEFAULT_DISPLAY
                || !"com.android.launcher3".contentEquals(String.valueOf(event.getPackageName()))) {
            return;
        }
        // Any class name containing "allapps" in any case counts as the drawer; every other
        // Launcher3 window, including one with a null class name, counts as home.
        boolean allApps = String.valueOf(event.getClassName()).toLowerCase().contains("allapps");
        if (allApps && allAppsRedirect) {
            AllAppsActivity.open(this);
        } else if (!allApps && homeRedirect) {
            // A service is not an activity, so starting one needs a new task.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onDestroy() {
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // The check keeps an older instance being destroyed late from clearing a newer one that
        // has already connected.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
