package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.renverix.atlaslauncher.GestureFilterService;

import java.lang.reflect.Method;
import java.util.ArrayList;

import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

/**
 * Sees the touches in the gesture band between the top bar and the climate panel through a
 * transparent overlay window, turns multi-finger swipes and pinches into gestures, and hands every
 * other touch back to the app below through Shizuku's input manager. A touch is held until it is
 * known not to be a gesture: up to half a second in priority mode, a tap's time otherwise.
 */
public final class InputFilter implements View.OnTouchListener {
    public final GestureFilterService service;
    public final ArrayList<MotionEvent> queue = new ArrayList<>();
    public final DispatchRunnable2 flushTask = new DispatchRunnable2(5, this);
    public View window;
    public WindowManager.LayoutParams params;
    public boolean priority;
    public int trigger = 1;
    public int scaleKinds;
    public int pointers;
    public int kind;
    public float startX;
    public float startY;
    public float startSpan;
    public float lastStep;
    public boolean passing;

    public InputFilter(GestureFilterService service) {
        this.service = service;
    }

    public final void readSettings(SharedPreferences prefs) {
        priority = prefs.getBoolean("gestures_priority", false);
        trigger = prefs.getInt("gestures_trigger", 1);
        scaleKinds = prefs.getInt("gestures_scale_kinds", 0);
    }

    public final void install() {
        // The band sits over the apps only while Shizuku can hand its touches on to them.
        if (window != null || !Settings.canDrawOverlays(service) || !SplitScreenUtils.isShizukuGranted()) return;
        window = new View(service);
        window.setOnTouchListener(this);
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                service.getResources().getDisplayMetrics().heightPixels - 116 - 150,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.y = 116;
        service.getSystemService(WindowManager.class).addView(window, params);
    }

    public final void uninstall() {
        if (window == null) return;
        window.removeCallbacks(flushTask);
        service.getSystemService(WindowManager.class).removeView(window);
        window = null;
    }

    /** Travel in pixels before a gesture fires: earlier, medium, later. */
    public final float threshold() {
        float density = service.getResources().getDisplayMetrics().density;
        return density * (trigger <= 0 ? 40 : trigger == 1 ? 80 : 140);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        synchronized (this) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    queue.clear();
                    pointers = 1;
                    kind = 0;
                    passing = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (kind == 0) {
                        pointers = Math.max(pointers, event.getPointerCount());
                        startX = centerX(event);
                        startY = centerY(event);
                        startSpan = span(event);
                        lastStep = 0f;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointers >= 2) recognise(event);
                    break;
            }
            if (kind != 0) {
                // A gesture owns the rest of the touch; nothing more of it reaches the app, and a
                // touch already handed on is cancelled there, which makes the band touchable again.
                queue.clear();
                view.removeCallbacks(flushTask);
                if (passing) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    queue.add(cancel);
                    flushTask.run();
                    passing = false;
                }
                return true;
            }
            queue.add(MotionEvent.obtain(event));
            int action = event.getActionMasked();
            if (passing || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                view.removeCallbacks(flushTask);
                flushTask.run();
            } else if (action == MotionEvent.ACTION_DOWN) {
                // Without priority the app gets the touch after a tap's time.
                view.postDelayed(flushTask, priority ? 500L : ViewConfiguration.getTapTimeout());
            }
            return true;
        }
    }

    public final void recognise(MotionEvent event) {
        float threshold = threshold();
        float dx = centerX(event) - startX;
        float dy = startY - centerY(event);
        float pinch = startSpan - span(event);
        if (kind == 0) {
            int width = service.getResources().getDisplayMetrics().widthPixels;
            if (pointers == 2 && Math.abs(dy) > threshold) {
                kind = startX < width / 4f ? 2 : startX > width * 3 / 4f ? 3 : 1;
            } else if (pointers == 3 && Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx)) {
                kind = 4;
            } else if (pointers == 3 && Math.abs(dx) > threshold) {
                kind = 5;
            } else if (pointers == 4 && pinch > threshold) {
                kind = 6;
            } else if (pointers >= 5 && pinch > threshold) {
                kind = 7;
            } else if (pointers == 4 && dy > threshold) {
                kind = 8;
            }
            if (kind == 0) return;
            if (kind >= 6) {
                service.worker.execute(new GestureTask(service, kind, 0, 0));
                return;
            }
        }
        if (kind >= 6) return;
        int bit = kind == 1 ? 1 : kind <= 3 ? 2 : kind == 4 ? 4 : 8;
        if ((scaleKinds & bit) != 0) {
            // Absolute scale: the finger's place sets the value, bottom to top or left to right.
            float fraction = kind == 5 ? event.getX(0) / window.getWidth()
                    : 1f - event.getY(0) / window.getHeight();
            service.worker.execute(new VolumeGestureTask(service, kind, Math.max(0f, Math.min(1f, fraction)), 1));
        } else {
            float travel = kind == 5 ? dx : dy;
            int steps = (int) ((travel - lastStep) / threshold);
            if (steps != 0) {
                lastStep += steps * threshold;
                service.worker.execute(new GestureTask(service, kind, steps, 0));
            }
        }
    }

    public static float centerX(MotionEvent event) {
        float sum = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) sum += event.getX(i);
        return sum / event.getPointerCount();
    }

    public static float centerY(MotionEvent event) {
        float sum = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) sum += event.getY(i);
        return sum / event.getPointerCount();
    }

    public static float span(MotionEvent event) {
        float x = centerX(event), y = centerY(event), sum = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) sum += Math.hypot(event.getX(i) - x, event.getY(i) - y);
        return sum / event.getPointerCount();
    }

    /**
     * Hands the held touch to the app below: the band stops taking touches until the touch ends,
     * and the events are injected at their screen position.
     */
    public final void flushQueue() throws RemoteException {
        ArrayList<MotionEvent> events = new ArrayList<>(queue);
        queue.clear();
        if (events.isEmpty()) return;
        if (!passing && window != null) {
            // Until the touch ends, the band lets touches through, so the injected ones reach the app.
            passing = true;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            service.getSystemService(WindowManager.class).updateViewLayout(window, params);
        }
        int last = events.get(events.size() - 1).getActionMasked();
        try {
            IBinder binder = SystemServiceHelper.getSystemService(Context.INPUT_SERVICE);
            if (binder == null) throw new RemoteException("input manager not reachable");
            Object inputManager = Class.forName("android.hardware.input.IInputManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, new ShizukuBinderWrapper(binder));
            Method inject = inputManager.getClass().getMethod("injectInputEvent", InputEvent.class, int.class);
            for (MotionEvent event : events) {
                event.offsetLocation(0f, params == null ? 0f : params.y);
                inject.invoke(inputManager, event, 0);
                event.recycle();
            }
        } catch (ReflectiveOperationException e) {
            throw new RemoteException(e.toString());
        } finally {
            if ((last == MotionEvent.ACTION_UP || last == MotionEvent.ACTION_CANCEL) && window != null) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                service.getSystemService(WindowManager.class).updateViewLayout(window, params);
            }
        }
    }
}
