/*
 * Test helpers that find views by their text or content description anywhere in a view tree, and
 * drive touches as a single screen-level stream. click finds the middle of the view's visible rect
 * in screen pixels through center and origin, then taps there. tap and drag send down, move and up
 * events through HAND, which picks a window with windowAt on each down and feeds it the whole
 * gesture in that window's own coordinates. Each gesture must begin with down and end with up,
 * because HAND keeps the chosen window between the two calls. Idling the main looper between
 * events advances Robolectric's clock, so the event times differ as a real finger's would.
 */
package com.renverix.atlaslauncher;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;

/** Finds views the way a person finds them on screen, by their text or spoken description, and touches them. */
public final class Views {
    /** The user's hand; the input manager's injections are another stream (FakeSystem). */
    public static final Hand HAND = new Hand();

    /**
     * Walks the tree depth-first, root first, including hidden and zero-sized views.
     */
    public static List<View> all(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i)));
        }
        return found;
    }

    /** The first view with the text or description that is shown, else the first one at all. */
    public static View byText(View root, String text) {
        // A match that is not shown is kept only as a fallback, so the first shown match wins even
        // when it comes later in the walk.
        View hidden = null;
        for (View view : all(root)) {
            // && binds tighter than ||, so any view, not only a TextView, matches by its
            // description. A missing description becomes "null" through String.valueOf, so
            // searching for "null" matches views that have none.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    || text.contentEquals(String.valueOf(view.getContentDescription()))) {
                if (view.isShown()) return view;
                if (hidden == null) hidden = view;
            }
        }
        if (hidden == null) throw new AssertionError("no view shows " + text);
        return hidden;
    }

    /**
     * False both when nothing matches and when only hidden views match.
     */
    public static boolean shows(View root, String text) {
        try {
            return byText(root, text).isShown();
        } catch (AssertionError e) {
            return false;
        }
    }

    /** A finger's tap on the middle of what shows of the view, taken by whichever window is on top there. */
    public static void click(View view) {
        // As a person does, the list is scrolled to the control first.
        ShadowLooper.idleMainLooper();
        // immediate=true scrolls without animation, so center measures the view's final position.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] center = center(view);
        tap(center[0], center[1]);
    }

    /** The screen point in the middle of what shows of the view. */
    public static int[] center(View view) {
        ShadowLooper.idleMainLooper();
        Rect visible = new Rect();
        // The visible rect is in window coordinates, and a fully clipped view yields false. For a
        // rect from (100,200) to (300,260) in a window whose origin is (0,40), the result is
        // (200,270).
        if (!view.isShown() || !view.getGlobalVisibleRect(visible)) throw new AssertionError(view + " is not on screen");
        int[] window = origin(view.getRootView());
        return new int[] {visible.centerX() + window[0], visible.centerY() + window[1]};
    }

    /** A tap at screen coordinates in pixels: down, a finger's moment, up, and a moment to see what it did. */
    public static void tap(float x, float y) {
        long down = down(x, y);
        // 60 ms between down and up keeps this a short press. The 300 ms idle afterwards lets
        // click handlers and posted work run.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        up(down, x, y);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** A finger put down at screen coordinates; returns the touch's down time. */
    public static long down(float x, float y) {
        // Every later event of the gesture reuses this down time as its downTime.
        long down = SystemClock.uptimeMillis();
        HAND.send(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        return down;
    }

    /** The finger moved to the point, a frame after its last event. */
    public static void move(long down, float x, float y) {
        // 16 ms is about one frame at 60 Hz.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        HAND.send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
    }

    public static void up(long down, float x, float y) {
        HAND.send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A finger drawn from one point to another in ten frames and lifted there. */
    public static void drag(float fromX, float fromY, float toX, float toY) {
        long down = down(fromX, fromY);
        // The numerator is a float, so the steps are fractional. Dragging from x=0 to x=100 moves
        // through 10, 20 and so on up to 100, and the last move lands exactly on the target.
        for (int i = 1; i <= 10; i++) move(down, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        up(down, toX, toY);
    }

    /**
     * A stream of touches as Android's input dispatcher delivers it: a touch goes to the topmost
     * touchable window under its first finger and stays with that window until it ends.
     */
    public static final class Hand {
        /**
         * Set on each down and cleared on up or cancel. If a down lands on no window, the rest of
         * that gesture is dropped.
         */
        private View window;

        /** Delivers one event given in screen coordinates, then recycles it. */
        public void send(MotionEvent event) {
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) window = windowAt(event.getX(), event.getY());
            if (window != null) {
                int[] origin = origin(window);
                // Converts the event from screen coordinates to the chosen window's coordinates
                // before dispatch.
                event.offsetLocation(-origin[0], -origin[1]);
                window.dispatchTouchEvent(event);
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) window = null;
            // send recycles the event, so callers must not touch it afterwards.
            event.recycle();
        }
    }

    /**
     * Where the window sits on the screen, placed by its gravity as the window manager places it
     * (Robolectric's own window positions leave the gravity out).
     */
    public static int[] origin(View window) {
        // Requires a window root view, whose layout params are WindowManager.LayoutParams.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        DisplayMetrics screen = window.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        // Gravity 0 is treated as top-left. On a 1280 by 720 screen, a 400 by 200 window with
        // CENTER gravity and no offsets lands at (440,260).
        Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.LEFT : params.gravity, window.getWidth(), window.getHeight(),
                new Rect(0, 0, screen.widthPixels, screen.heightPixels), params.x, params.y, frame);
        return new int[] {frame.left, frame.top};
    }

    /** The topmost shown, touchable window at the point: of windows of one type, the later one. */
    public static View windowAt(float x, float y) {
        View top = null;
        // Starting at -1 lets a window of any type win first. Using >= lets the later window of an
        // equal type replace the earlier one.
        int topLayer = -1;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (!window.isShown() || (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            int[] at = origin(window);
            // The bounds are half-open: the right and bottom edges belong to the next pixel.
            boolean inside = x >= at[0] && y >= at[1] && x < at[0] + window.getWidth() && y < at[1] + window.getHeight();
            // A focusable window that is not NOT_TOUCH_MODAL takes every touch, wherever it lands.
            boolean modal = (params.flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
            // Window types order the layers: an activity's own window under its dialogs, panels over
            // both, system windows over all.
            if ((inside || modal) && params.type >= topLayer) {
                top = window;
                topLayer = params.type;
            }
        }
        return top;
    }
}
