/*
 * Carries one gesture result to GestureFilterService, turning the derived kind into a volume step,
 * a temperature or function adjustment, a fan change, or a posted GestureCommand.
 */
package app.launcher;

import android.os.Handler;

import com.renverix.atlaslauncher.GestureFilterService;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Mode 0 treats target as a GestureFilterService and dispatches on the kind derived from action.
 * Other modes do nothing.
 */
public final class GestureTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int action;
    public final int value;

    public GestureTask(Object target, int action, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.action = action;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                GestureFilterService service = (GestureFilterService) target;
                // Kinds without a case below do nothing.
                int kind = OrdinalHelper.decrementOrdinal(action);
                Handler handler = service.handler;
                switch (kind) {
                    case 0:
                        // Media volume, at most three steps per gesture
                        int step = value > 0 ? 1 : -1;
                        // The sign of value picks the direction, and a value of 0 makes no calls.
                        // Example: -5 lowers the music stream (3) by three steps with the volume
                        // UI shown (flag 1).
                        int count = Math.min(Math.abs(value), 3);
                        for (int i = 0; i < count; i++) {
                            service.audioManager.adjustStreamVolume(3, step, 1);
                        }
                        break;
                    case 1:
                        // Each unit is half a degree within 16 to 28: a value of 3 moves zone 1 by
                        // 1.5.
                        service.adjustFunction(action, 268828928, 1, value * 0.5f, 16.0f, 28.0f);
                        break;
                    case 2:
                        // Same as the case above, for zone 4.
                        service.adjustFunction(action, 268828928, 4, value * 0.5f, 16.0f, 28.0f);
                        break;
                    case 3:
                        ConcurrentHashMap map = service.floatValues;
                        // Steps by whole units, with bounds read from floatValues under "fid_zone"
                        // keys, defaulting to 1 and 12 when absent.
                        service.adjustFunction(action, 688063744, Integer.MIN_VALUE, value,
                                (Float) map.getOrDefault("538248704_-2147483648", 1.0f),
                                (Float) map.getOrDefault("538248448_-2147483648", 12.0f));
                        break;
                    case 4:
                        service.adjustFan(value, Float.NaN);
                        break;
                    case 5:
                        // Cases 5 to 7 post a GestureCommand with codes 3, 4 and 1 to the
                        // service's handler instead of acting here.
                        handler.post(new GestureCommand(service, 3));
                        break;
                    case 6:
                        handler.post(new GestureCommand(service, 4));
                        break;
                    case 7:
                        handler.post(new GestureCommand(service, 1));
                        break;
                }
                break;
        }
    }
}
