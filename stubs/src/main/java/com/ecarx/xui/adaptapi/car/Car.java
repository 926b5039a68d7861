/*
 * Stand-in for the head unit's ECarX vehicle API (com.ecarx.xui.adaptapi), which no registry serves.
 * Every Car.create() talks to one in-process vehicle: it keeps the value set for each function id and
 * zone and the last reading of each sensor, returns them, and tells the registered watchers when one
 * changes. publishSensorValue stands for what the car itself does.
 */
package com.ecarx.xui.adaptapi.car;

import android.content.Context;
import com.ecarx.xui.adaptapi.binder.IConnectable;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Car implements ICar, IConnectable {
    public static final Vehicle vehicle = new Vehicle();
    private final List<IConnectWatcher> connectWatchers = new CopyOnWriteArrayList<>();
    private boolean connected;

    public static ICar create(Context context) {
        return new Car();
    }

    @Override
    public void registerConnectWatcher(IConnectWatcher watcher) {
        connectWatchers.add(watcher);
    }

    @Override
    public void connect() {
        connected = true;
        for (IConnectWatcher watcher : connectWatchers) {
            watcher.onConnected();
        }
    }

    @Override
    public ICarFunction getICarFunction() {
        return connected ? vehicle : null;
    }

    @Override
    public ISensor getSensorManager() {
        return connected ? vehicle : null;
    }

    public static final class Vehicle implements ICarFunction, ISensor {
        private final Map<Long, Integer> values = new HashMap<>();
        private final Map<Long, Float> customValues = new HashMap<>();
        private final Map<Integer, Float> sensorValues = new HashMap<>();
        private final Map<Integer, List<IFunctionValueWatcher>> watchers = new HashMap<>();
        private final Map<Integer, List<ISensorListener>> sensorListeners = new HashMap<>();

        private static long key(int functionId, int zone) {
            return ((long) functionId << 32) | (zone & 0xffffffffL);
        }

        private synchronized List<IFunctionValueWatcher> watchersOf(int functionId) {
            return new ArrayList<>(watchers.getOrDefault(functionId, new ArrayList<>()));
        }

        @Override
        public synchronized void registerFunctionValueWatcher(int[] functionIds, IFunctionValueWatcher watcher) {
            for (int functionId : functionIds) {
                watchers.computeIfAbsent(functionId, k -> new ArrayList<>()).add(watcher);
            }
        }

        @Override
        public synchronized int getFunctionValue(int functionId, int zone) {
            return values.getOrDefault(key(functionId, zone), 0);
        }

        @Override
        public void setFunctionValue(int functionId, int zone, int value) {
            synchronized (this) {
                Integer old = values.put(key(functionId, zone), value);
                if (old != null && old == value) return;
            }
            for (IFunctionValueWatcher watcher : watchersOf(functionId)) {
                watcher.onFunctionValueChanged(functionId, zone, value);
            }
        }

        @Override
        public synchronized float getCustomizeFunctionValue(int functionId, int zone) {
            return customValues.getOrDefault(key(functionId, zone), 0f);
        }

        @Override
        public void setCustomizeFunctionValue(int functionId, int zone, float value) {
            synchronized (this) {
                Float old = customValues.put(key(functionId, zone), value);
                if (old != null && old == value) return;
            }
            for (IFunctionValueWatcher watcher : watchersOf(functionId)) {
                watcher.onCustomizeFunctionValueChanged(functionId, zone, value);
            }
        }

        @Override
        public synchronized float getSensorLatestValue(int sensorType) {
            return sensorValues.getOrDefault(sensorType, Float.NaN);
        }

        @Override
        public synchronized void registerListener(ISensorListener listener, int sensorType) {
            sensorListeners.computeIfAbsent(sensorType, k -> new ArrayList<>()).add(listener);
        }

        public void publishSensorValue(int sensorType, float value) {
            List<ISensorListener> listeners;
            synchronized (this) {
                sensorValues.put(sensorType, value);
                listeners = new ArrayList<>(sensorListeners.getOrDefault(sensorType, new ArrayList<>()));
            }
            for (ISensorListener listener : listeners) {
                listener.onSensorValueChanged(sensorType, value);
            }
        }
    }
}
