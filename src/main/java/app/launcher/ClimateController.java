/*
 * Caches and drives the car's climate state through the ECarX adaptapi. getInstance builds one
 * shared controller and connects to the car. Through initCarFunctions it registers value watchers
 * and snapshots function, customize and sensor values into three maps keyed by packKey or sensor
 * type. Readers such as getCachedValue, findIndex and getSensorValue serve those maps and return
 * -1 or NaN when nothing is cached; setters push values to ICarFunction and only log failures. A
 * user temperature offset lives in the "home" preferences, and applyTempOffset shifts both zone
 * temperatures by the change since baseTemp was captured.
 */
package app.launcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ecarx.xui.adaptapi.binder.IConnectable;
import com.ecarx.xui.adaptapi.car.Car;
import com.ecarx.xui.adaptapi.car.ICar;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ClimateController {
    public static final int FUNC_DEF_TEMPERATURE = 268501248;
    public static final int FUNC_SEAT_HEATING = 268763392;
    public static final int FUNC_SEAT_VENTILATION = 269025536;
    public static final int IVI_ECO_MODE = 738330112;
    /**
     * findIndex maps a cached value to its position in one of these three tables; index 0 holds 0
     * in each.
     */
    public static final int[] defaultCodes = {0, 268763649, 268763650, 268763651};
    public static final int[] seatHeatCodes = {0, 268763393, 268763394, 268763395};
    public static final int[] seatVentCodes = {0, 269025537, 269025538, 269025539};
    public static final int[] fanCodes = {268567041, 268567042, 268567043};
    public static final int[] sensorFunctionIds = {570491136, 537985280, 537265152, 537329920, 554041600, 538247424, 537527552, 537461248, 537002240, 537788672, 537592064, 671482112, 537265408, 537723136, 537657856, 554763008, 553779712, 688062976};
    public static final int[] watchedFunctionIds = {268501248, 268501504, 268501760, 268502016, 268566784, 268567040, 268632320, 268698112, 268698368, 268828928, 268829952, 268894464, 268960000, 269027328, 268763648, 268763392, 269025536, 688063744, 553845504, 738330112, 570491136, 537985280, 537265152, 537329920, 554041600, 538247424, 537527552, 537461248, 537002240, 537788672, 537592064, 671482112, 537265408, 537723136, 537657856, 554763008, 553779712, 688062976};
    /**
     * Each pair is a function id and zone that initCarFunctions reads into functionValues; the
     * same id can appear with several zones, each stored under its own packKey.
     */
    public static final int[][] functionPairs = {new int[]{FUNC_DEF_TEMPERATURE, Integer.MIN_VALUE}, new int[]{268501504, 1}, new int[]{268501760, Integer.MIN_VALUE}, new int[]{268502016, Integer.MIN_VALUE}, new int[]{268566784, 8}, new int[]{268567040, 8}, new int[]{268632320, Integer.MIN_VALUE}, new int[]{268698112, Integer.MIN_VALUE}, new int[]{268698368, Integer.MIN_VALUE}, new int[]{268829952, Integer.MIN_VALUE}, new int[]{268894464, 1}, new int[]{268960000, Integer.MIN_VALUE}, new int[]{269027328, Integer.MIN_VALUE}, new int[]{269025536, Integer.MIN_VALUE}, new int[]{268763648, 1}, new int[]{268763648, 4}, new int[]{268763648, 16}, new int[]{268763648, 64}, new int[]{268763392, 1}, new int[]{268763392, 4}, new int[]{738330112, 536870912}};
    /**
     * Set by the first getInstance call and reused afterwards, even if connecting to the car
     * failed.
     */
    public static ClimateController instance;
    public ICarFunction carFunction;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept free of duplicates by addListener; notifyListeners iterates over a copy.
     */
    public final ArrayList listeners = new ArrayList();
    /**
     * Maps packKey(fid, zone) to the Integer from getFunctionValue; getCachedValue reads it.
     */
    public final HashMap functionValues = new HashMap();
    /**
     * Maps packKey(fid, zone) to the Float from getCustomizeFunctionValue, used for zone
     * temperatures and the temperature limits.
     */
    public final HashMap customValues = new HashMap();
    /**
     * Maps a sensor type to its latest Float, read by getSensorValue.
     */
    public final HashMap sensorValues = new HashMap();
    public final CarFunctionWatcher functionWatcher = new CarFunctionWatcher(this);
    public final CarSensorWatcher sensorListener = new CarSensorWatcher(this);
    public ICar car;
    public SharedPreferences prefs;
    /**
     * NaN until getBaseTemp first runs; from then on it holds the offset that the zone
     * temperatures sent to the car already include.
     */
    public float baseTemp = Float.NaN;

    public static ClimateController getInstance(ContextWrapper wrapper) {
        // The instance is published before connecting, so a RuntimeException or LinkageError from
        // the car library leaves a controller with no car, and later calls return it without
        // retrying.
        if (instance == null) {
            ClimateController controller = new ClimateController();
            instance = controller;
            controller.prefs = wrapper.getApplicationContext().getSharedPreferences("home", Context.MODE_PRIVATE);
            try {
                ICar car = Car.create(wrapper.getApplicationContext());
                controller.car = car;
                IConnectable connectable = (IConnectable) car;
                connectable.registerConnectWatcher(new CarConnectWatcher(controller));
                connectable.connect();
                // Reads state right after connect(); if the car has no ICarFunction yet,
                // initCarFunctions returns early and can be called again.
                controller.initCarFunctions();
            } catch (RuntimeException | LinkageError e) {
                Log.w("GeeClimate", "Cannot connect to the ECarX car service", e);
            }
        }
        return instance;
    }

    // Function id in the high 32 bits, zone in the low 32 bits
    public static long packKey(int fid, int zone) {
        // The mask keeps a negative zone from sign-extending over fid: for zone Integer.MIN_VALUE
        // the low word is 0x80000000 and the high word stays fid.
        return ((long) fid) << 32 | ((long) zone) & 4294967295L;
    }

    public final void addListener(ClimateListener climateListener) {
        if (!this.listeners.contains(climateListener)) {
            this.listeners.add(climateListener);
        }
    }

    public final float getBaseTemp() {
        if (Float.isNaN(this.baseTemp)) {
            this.baseTemp = getTempOffset();
        }
        return this.baseTemp;
    }

    public final void applyTempOffset() {
        float offset = getTempOffset();
        float base = getBaseTemp();
        // Example: a base of 0 and a stored offset of 1.5 give a delta of 1.5, so a cached zone
        // temperature of 22.0 is sent as 23.5; a zero delta skips the write.
        float delta = offset - base;
        if (delta == 0.0f) {
            return;
        }
        for (int mode : new int[]{1, 4}) {
            // Uses the customize values cached at init; zones with no cached value are left alone.
            Float cached = (Float) this.customValues.get(packKey(268828928, mode));
            float zoneTemp = cached != null ? cached : Float.NaN;
            if (!Float.isNaN(zoneTemp)) {
                setTemperature(mode, zoneTemp + delta);
            }
        }
        // Resetting the base makes the next call apply only a further change in offset, not the
        // whole offset again.
        this.baseTemp = getTempOffset();
    }

    public final void initCarFunctions() {
        // Runs once: after carFunction is set, later calls do nothing. Watchers are registered
        // before the snapshot is read.
        if (this.carFunction == null && this.car != null) {
            ICarFunction carFunction = this.car.getICarFunction();
            if (carFunction == null) {
                return;
            }
            this.carFunction = carFunction;
            try {
                carFunction.registerFunctionValueWatcher(watchedFunctionIds, this.functionWatcher);
                this.carFunction.registerFunctionValueWatcher(new int[]{537002752}, this.functionWatcher);
                for (int[] pair : functionPairs) {
                    this.functionValues.put(packKey(pair[0], pair[1]), this.carFunction.getFunctionValue(pair[0], pair[1]));
                }
                for (int sensorId : sensorFunctionIds) {
                    this.functionValues.put(packKey(sensorId, Integer.MIN_VALUE), this.carFunction.getFunctionValue(sensorId, Integer.MIN_VALUE));
                }
                this.customValues.put(packKey(688063744, Integer.MIN_VALUE), this.carFunction.getCustomizeFunctionValue(688063744, Integer.MIN_VALUE));
                for (int mode : new int[]{1, 4}) {
                    this.customValues.put(packKey(268828928, mode), this.carFunction.getCustomizeFunctionValue(268828928, mode));
                }
                for (int seat : new int[]{8, 4}) {
                    this.customValues.put(packKey(553845504, seat), this.carFunction.getCustomizeFunctionValue(553845504, seat));
                }
                this.customValues.put(packKey(268829440, Integer.MIN_VALUE), this.carFunction.getCustomizeFunctionValue(268829440, Integer.MIN_VALUE));
                this.customValues.put(packKey(268829184, Integer.MIN_VALUE), this.carFunction.getCustomizeFunctionValue(268829184, Integer.MIN_VALUE));
            } catch (RuntimeException e) {
                Log.w("GeeClimate", "Cannot read the climate state", e);
            }
            // Sensors are read in a separate try, so a failure reading climate functions still
            // lets the temperature sensors load, and listeners are notified either way.
            try {
                ISensor sensorManager = this.car.getSensorManager();
                for (int sensorType : new int[]{1051392, 1051648}) {
                    this.sensorValues.put(sensorType, sensorManager.getSensorLatestValue(sensorType));
                    sensorManager.registerListener(this.sensorListener, sensorType);
                }
            } catch (RuntimeException | LinkageError e) {
                Log.w("GeeClimate", "Cannot read the temperature sensors", e);
            }
            notifyListeners();
        }
    }

    public final int findIndex(int fid, int zone) {
        int value = getCachedValue(fid, zone);
        // Example: for FUNC_SEAT_HEATING a cached value equal to seatHeatCodes[2] returns 2; an
        // uncached value reads -1, matches no table entry and returns -1.
        int[] codes = fid == FUNC_SEAT_HEATING ? seatHeatCodes : fid == FUNC_SEAT_VENTILATION ? seatVentCodes : defaultCodes;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public final void notifyListeners() {
        // Iterating a copy lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException.
        Iterator it = new ArrayList(this.listeners).iterator();
        while (it.hasNext()) {
            ((ClimateListener) it.next()).onSettingsChanged();
        }
    }

    public final float getTempOffset() {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences == null) {
            return 0.0f;
        }
        return sharedPreferences.getFloat("climate_temp_offset", 0.0f);
    }

    public final boolean isEnabled(int fid, int zone) {
        // Only an exact cached 1 counts as enabled; an uncached function reads -1 and is off.
        return getCachedValue(fid, zone) == 1;
    }

    public final void setValue(int fid, int zone, int value) {
        ICarFunction carFunction = this.carFunction;
        if (carFunction == null) {
            return;
        }
        try {
            carFunction.setFunctionValue(fid, zone, value);
        } catch (RuntimeException e) {
            Log.w("GeeClimate", "Cannot set " + fid + "/" + zone + " to " + value, e);
        }
    }

    public final void setTemperature(int zone, float temperature) {
        if (this.carFunction == null) {
            return;
        }
        Float minValue = (Float) this.customValues.get(packKey(268829440, Integer.MIN_VALUE));
        Float maxValue = (Float) this.customValues.get(packKey(268829184, Integer.MIN_VALUE));
        float min = 16.0f;
        // The car's limits are used only when the minimum is not below 10 and the maximum is not
        // above 35; otherwise 16 and 28 apply.
        if (minValue != null && !(minValue.floatValue() < 10.0f)) {
            min = minValue.floatValue();
        }
        float max = 28.0f;
        if (maxValue != null && !(maxValue.floatValue() > 35.0f)) {
            max = maxValue.floatValue();
        }
        // Rounds to the nearest half degree, then clamps: 22.3 gives 22.3 / 0.5 = 44.6, rounded to
        // 45, so 22.5; with the default limits 30.0 becomes 28.0.
        float snapped = Math.max(min, Math.min(max, Math.round(temperature / 0.5f) * 0.5f));
        try {
            this.carFunction.setCustomizeFunctionValue(268828928, zone, snapped);
        } catch (RuntimeException e) {
            Log.w("GeeClimate", "Cannot set the temperature", e);
        }
    }

    public final float getSensorValue(int sensorType) {
        Float num = (Float) this.sensorValues.get(sensorType);
        return num == null ? Float.NaN : num;
    }

    public final void setTempOffset(float offset) {
        // Example: 1.3 becomes 1.5 and 5.0 becomes 4.0; an unchanged value writes nothing and
        // notifies no one.
        float snapped = Math.max(-4.0f, Math.min(4.0f, Math.round(offset / 0.5f) * 0.5f));
        if (snapped != getTempOffset()) {
            SharedPreferences sharedPreferences = this.prefs;
            if (sharedPreferences == null) {
                return;
            }
            // The base is taken before the new offset is stored, so the first step reaches the car.
            getBaseTemp();
            sharedPreferences.edit().putFloat("climate_temp_offset", snapped).apply();
            // The offset reaches the car only while FUNC_DEF_TEMPERATURE reads as enabled;
            // otherwise only the stored value changes.
            if (isEnabled(FUNC_DEF_TEMPERATURE, Integer.MIN_VALUE)) {
                applyTempOffset();
            }
            notifyListeners();
        }
    }

    public final boolean isFeatureAvailable() {
        int functionValue = getCachedValue(IVI_ECO_MODE, 536870912);
        // An uncached value reads -1, so the feature counts as unavailable until a positive value
        // other than the two excluded ones is cached.
        return functionValue > 0 && functionValue != 738330114 && functionValue != 738330113;
    }

    public final float getMaxTemp() {
        Float customizeFunctionValue = (Float) this.customValues.get(packKey(268829184, Integer.MIN_VALUE));
        // Limits are reported relative to the base offset: a car maximum of 28 with a base of 1.5
        // returns 26.5.
        return ((customizeFunctionValue == null || customizeFunctionValue.floatValue() > 35.0f) ? 28.0f : customizeFunctionValue.floatValue()) - getBaseTemp();
    }

    public final float getMinTemp() {
        Float customizeFunctionValue = (Float) this.customValues.get(packKey(268829440, Integer.MIN_VALUE));
        // Same fallback as setTemperature: a missing minimum or one below 10 gives 16, minus the
        // base offset.
        return ((customizeFunctionValue == null || customizeFunctionValue.floatValue() < 10.0f) ? 16.0f : customizeFunctionValue.floatValue()) - getBaseTemp();
    }

    public final int getCachedValue(int fid, int zone) {
        Integer num = (Integer) this.functionValues.get(packKey(fid, zone));
        // -1 marks a function that is not cached.
        return num == null ? -1 : num;
    }
}
