/*
 * Applies one control reading. Action 0 stores a car sensor value and notifies listeners; any
 * other action maps a gesture fraction onto media volume, a 16..28 range, a stored min..max range,
 * or a fan setting.
 */
package app.launcher;

import com.renverix.atlaslauncher.GestureFilterService;

import java.util.concurrent.ConcurrentHashMap;

public final class VolumeGestureTask implements Runnable {
    public final int action;
    public final Object target;
    public final int key;
    public final float value;

    public VolumeGestureTask(Object target, int key, float value, int action) {
        this.action = action;
        this.target = target;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                ClimateController host = ((CarSensorWatcher) target).host;
                Float previous = (Float) host.sensorValues.put(this.key, value);
                // Only refresh when the rounded reading changes
                if (previous == null || Math.round(previous.floatValue()) != Math.round(value)) {
                    host.notifyListeners();
                }
                break;
            }
            default: {
                GestureFilterService service = (GestureFilterService) target;
                int kind = OrdinalHelper.decrementOrdinal(key);
                if (kind != 0) {
                    if (kind != 1 && kind != 2) {
                        if (kind != 3) {
                            if (kind == 4) {
                                service.adjustFan(0, value);
                            }
                        } else {
                            // Map the fraction linearly onto the stored min..max range
                            ConcurrentHashMap carValues = service.floatValues;
                            float min = (Float) carValues.getOrDefault("538248704_-2147483648", 1.0f);
                            float max = (Float) carValues.getOrDefault("538248448_-2147483648", 12.0f);
                            // With the defaults 1 and 12, a value of 0.5 gives 11 * 0.5 + 1 = 6.5,
                            // which rounds to 7.
                            service.setFunctionValue(key, 688063744, Integer.MIN_VALUE, Math.round((max - min) * value + min), min, max);
                        }
                    } else {
                        // Map the fraction onto 16..28 in steps of 0.5
                        service.setFunctionValue(key, 268828928, key == 2 ? 1 : 4, Math.round(value * 12.0f / 0.5f) * 0.5f + 16.0f, 16.0f, 28.0f);
                    }
                } else {
                    // Stream 3 is STREAM_MUSIC; for example, 0.5 of a maximum of 30 is 15. The set
                    // call is skipped when the level is unchanged, and flag 1 shows the system
                    // volume UI.
                    int volume = Math.round(value * service.audioManager.getStreamMaxVolume(3));
                    if (volume != service.audioManager.getStreamVolume(3)) {
                        service.audioManager.setStreamVolume(3, volume, 1);
                    }
                }
                break;
            }
        }
    }
}
