/*
 * Turns multi-finger gestures made over other apps into volume, climate, brightness and fan
 * changes, and shows each change on an overlay card. onCreate registers for the value broadcasts,
 * builds the overlay and the input filter, installs the filter, and hooks Shizuku so the filter is
 * installed again when the binder or permission arrives and removed when the binder dies. Every
 * onStartCommand rereads the gesture settings. Car values are cached per "functionId_zone" key in
 * two concurrent maps, fed by broadcasts and by the setters here, and each change posts an overlay
 * update to the main thread. onDestroy undoes all of this.
 */
package com.renverix.atlaslauncher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.launcher.ActionBroadcastReceiver;
import app.launcher.ClimateController;
import app.launcher.ClimateOverlay;
import app.launcher.ClimateSliderUpdater;
import app.launcher.GestureHudUpdater;
import app.launcher.InputFilter;
import rikka.shizuku.Shizuku;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Multi-finger gestures over other apps: volume, driver and passenger temperature, screen
 * brightness and fan, or home, open apps and all apps, each shown on the overlay card. Started and
 * stopped by HomeActivity.updateGestureService from the gestures_* settings.
 */
public final class GestureFilterService extends Service {
    public static final String[] FAN_LABELS = {"Мягко", "Комфорт", "Сильно"};
    /**
     * Codes the profile branch of adjustFan matches the cached value against and writes back, by
     * index.
     */
    public static final int[] FAN_LEVELS = ClimateController.fanCodes;
    /** GInputBridge's value broadcasts; an action with "_INT_" carries an int. */
    public static final String ACTION_FLOAT_VALUE = "ginputbridge.VALUE_FLOAT_CHANGED";
    public static final String ACTION_INT_VALUE = "ginputbridge.VALUE_INT_CHANGED";

    /**
     * Main-thread handler, so overlay and HUD updates can be posted from whatever thread calls the
     * setters.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs tasks one at a time in submission order. onDestroy shuts it down.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Car values from GInputBridge keyed "<function id>_<zone>". */
    public final ConcurrentHashMap<String, Float> floatValues = new ConcurrentHashMap<>();
    /**
     * The int counterpart of floatValues. intValue reads it before the climate controller's cache.
     */
    public final ConcurrentHashMap<String, Integer> intValues = new ConcurrentHashMap<>();
    /**
     * Registered for both value actions in onCreate and unregistered in onDestroy.
     */
    public final ActionBroadcastReceiver valueReceiver = new ActionBroadcastReceiver(this, 1);
    public AudioManager audioManager;
    public ClimateOverlay overlay;
    public InputFilter inputFilter;
    /** Shizuku coming, or allowing this app, puts the band over the apps; Shizuku going takes it away. */
    public final Shizuku.OnBinderReceivedListener shizukuReceived = () -> inputFilter.install();
    /**
     * Each listener is kept in a field so onDestroy can pass the same instance to the matching
     * remove call.
     */
    public final Shizuku.OnRequestPermissionResultListener shizukuAllowed = (requestCode, result) -> inputFilter.install();
    public final Shizuku.OnBinderDeadListener shizukuDead = () -> inputFilter.uninstall();

    public static void log(String msg) {
        // Logged at warning level under one fixed tag.
        Log.w("GeeLauncher", msg);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        audioManager = getSystemService(AudioManager.class);
        overlay = new ClimateOverlay(this);
        IntentFilter values = new IntentFilter(ACTION_FLOAT_VALUE);
        values.addAction(ACTION_INT_VALUE);
        registerReceiver(valueReceiver, values);
        inputFilter = new InputFilter(this);
        // Settings are read before the first install, so the filter starts with the saved gesture
        // choices.
        inputFilter.readSettings(getSharedPreferences("home", Context.MODE_PRIVATE));
        inputFilter.install();
        Shizuku.addBinderReceivedListener(shizukuReceived);
        Shizuku.addBinderDeadListener(shizukuDead);
        Shizuku.addRequestPermissionResultListener(shizukuAllowed);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The gestures_* settings may have changed: this is the only call that tells.
        synchronized (inputFilter) {
            // readSettings runs under the filter's monitor, so code that locks the same object
            // never sees settings half replaced.
            inputFilter.readSettings(getSharedPreferences("home", Context.MODE_PRIVATE));
        }
        // Called on every start command, not only the first, so changed settings take effect.
        inputFilter.install();
        // START_STICKY has the system restart the service after a kill with a null intent. The
        // intent is never read here.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        unregisterReceiver(valueReceiver);
        Shizuku.removeBinderReceivedListener(shizukuReceived);
        Shizuku.removeBinderDeadListener(shizukuDead);
        Shizuku.removeRequestPermissionResultListener(shizukuAllowed);
        inputFilter.uninstall();
        // A pending hide of the overlay is cancelled so it cannot run after the service is gone.
        overlay.handler.removeCallbacks(overlay.hideTask);
        // The panel is removed only while attached, since WindowManager.removeView throws for a
        // view it does not hold.
        if (overlay.panel != null && overlay.panel.getParent() != null) overlay.windowManager.removeView(overlay.panel);
        // shutdown lets queued tasks finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only started and stopped, never bound.
        return null;
    }

    /** Steps a car value by delta within min..max, starting from the last known value. */
    public final void adjustFunction(int kind, int functionId, int zone, float delta, float min, float max) {
        // The base value is the last broadcast value, then the controller's cache under the packed
        // key. With neither there is no base to step from, so nothing changes.
        Float current = floatValues.get(functionId + "_" + zone);
        if (current == null) {
            current = (Float) ClimateController.getInstance(this).customValues.get(ClimateController.packKey(functionId, zone));
        }
        if (current == null) {
            return;
        }
        // The result is clamped to min..max. For example, current 21.5 with delta 0.5 and range
        // 16..28 gives 22.0, while current 28 with delta 0.5 stays 28.
        setFunctionValue(kind, functionId, zone, Math.max(min, Math.min(max, current + delta)), min, max);
    }

    public final void setFunctionValue(int kind, int functionId, int zone, float value, float min, float max) {
        ClimateController controller = ClimateController.getInstance(this);
        // With no car function connected nothing is sent to the car. A RuntimeException from the
        // call is only logged. In both cases the value is still cached and shown below.
        if (controller.carFunction != null) {
            try {
                controller.carFunction.setCustomizeFunctionValue(functionId, zone, value);
            } catch (RuntimeException e) {
                log("cannot set " + functionId + ": " + e);
            }
        }
        // Caching the value at once lets the next step start from it even before a broadcast
        // confirms it.
        floatValues.put(functionId + "_" + zone, value);
        // The slider update touches views, so it runs on the main thread.
        handler.post(new ClimateSliderUpdater(this, kind, value, min, max));
    }

    /** A car int value: GInputBridge's last one first, else the climate controller's cache (-1 for none). */
    public final int intValue(int functionId, int zone) {
        Integer bridged = intValues.get(functionId + "_" + zone);
        // The Integer from the map is unboxed only when present. Otherwise the controller's cached
        // value is returned as is.
        return bridged != null ? bridged : ClimateController.getInstance(this).getCachedValue(functionId, zone);
    }

    public final void setIntValue(int functionId, int zone, int value) {
        // The new value goes to the controller and into intValues, so intValue returns it at once.
        ClimateController.getInstance(this).setValue(functionId, zone, value);
        intValues.put(functionId + "_" + zone, value);
    }

    /** The fan: steps, or with a fraction an absolute place; in AUTO the profile, else the speed. */
    public final void adjustFan(int steps, float fraction) {
        // The profile branch runs when intValue(268501504, 1) reads 1, and the speed branch for
        // any other value, including -1.
        if (intValue(268501504, 1) == 1) {
            int index = 0;
            int cached = intValue(268567040, 8);
            // index is the position of the cached code in FAN_LEVELS. The last match wins, and an
            // unknown code leaves 0.
            for (int i = 0; i < FAN_LEVELS.length; i++) if (FAN_LEVELS[i] == cached) index = i;
            // Without a fraction the index moves by steps, clamped to the array. For example,
            // index 1 with steps -5 becomes 0. With a fraction it is round(fraction × (length −
            // 1)).
            index = Float.isNaN(fraction) ? Math.max(0, Math.min(FAN_LEVELS.length - 1, index + steps))
                    : Math.round(fraction * (FAN_LEVELS.length - 1));
            setIntValue(268567040, 8, FAN_LEVELS[index]);
            // The chosen index is posted to the HUD on the main thread.
            handler.post(new GestureHudUpdater(this, index, 0));
        } else {
            // The speed is stored as an offset from 268566784 and clamped to 1..9. A stored
            // 268566787 gives 3, and a missing -1 gives a large negative offset that clamps to 1.
            int level = Math.max(1, Math.min(9, intValue(268566784, 8) - 268566784));
            // A fraction maps 0..1 onto 1..9: 0 gives 1, 0.5 gives 1 + 4 = 5, and 1 gives 9. Steps
            // move by whole levels, so level 3 with steps +1 gives 4, written back as 268566788.
            level = Float.isNaN(fraction) ? Math.max(1, Math.min(9, level + steps)) : 1 + Math.round(fraction * 8);
            setIntValue(268566784, 8, 268566784 + level);
            handler.post(new GestureHudUpdater(this, level, 1));
        }
    }
}
