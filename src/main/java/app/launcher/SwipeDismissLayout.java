/*
 * A full-screen frame around a ShadePanel that hides it on an upward swipe, on Back, or on a touch
 * released below the panel's content view. handleTouch serves both interception and the frame's
 * own touch handling. It keeps the gesture's start point in downX and downY between events.
 */
package app.launcher;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.GeeStatusBar;

public final class SwipeDismissLayout extends FrameLayout {
    public final ShadePanel panel;
    public float downX;
    public float downY;

    public SwipeDismissLayout(ShadePanel panel, GeeStatusBar context) {
        super(context);
        this.panel = panel;
    }

    // Hides the panel on a mostly vertical upward drag once the content can't scroll any further.
    public final boolean handleTouch(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates keep later moves comparable with the down point; returning
            // false lets children still get the gesture.
            downX = ev.getRawX();
            downY = ev.getRawY();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float upDrag = downY - ev.getRawY();
            float horizontalDrift = Math.abs(ev.getRawX() - downX);
            // Example: a 120dp upward drag with 60dp drift hides the panel, since 120 > 90 and 120
            // > 90; with 90dp drift it does not, since 120 < 135.
            if (upDrag > SplitScreenUtils.floatDpToPx(panel.statusBar, 90.0f)
                    && upDrag > horizontalDrift * 1.5f
                    && (panel.scroll == null || !panel.scroll.canScrollVertically(1))) {
                panel.hide();
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Back key: both down and up are consumed so nothing else reacts, but the panel hides
        // only on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                panel.hide();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (handleTouch(event)) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getY() > panel.panel.getBottom()) {
            panel.hide();
        }
        // Consuming every event keeps the gesture coming here, which the ACTION_UP check above
        // needs.
        return true;
    }
}
