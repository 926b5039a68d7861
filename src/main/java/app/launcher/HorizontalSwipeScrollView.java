package app.launcher;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.renverix.atlaslauncher.GeeStatusBar;

/**
 * Horizontal scroller that leaves mostly-upward drags to its children and intercepts horizontal
 * ones.
 */
public final class HorizontalSwipeScrollView extends HorizontalScrollView {
    public static final int TOUCH_MODE_NONE = 0;
    public float downX;
    public float downY;
    public boolean isSwiping;
    public final int touchSlop;

    public HorizontalSwipeScrollView(GeeStatusBar geeStatusBar2) {
        super(geeStatusBar2);
        this.touchSlop = ViewConfiguration.get(geeStatusBar2).getScaledTouchSlop();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        // actionMasked 0 is ACTION_DOWN. It records the origin and clears the upward latch for the
        // new gesture.
        if (actionMasked == 0) {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            this.isSwiping = false;
            return super.onInterceptTouchEvent(motionEvent);
        } else if (actionMasked != 2) {
            return super.onInterceptTouchEvent(motionEvent);
        } else {
            float x = motionEvent.getX() - this.downX;
            float y = motionEvent.getY() - this.downY;
            // Once an upward drag is latched, the rest of the gesture is never intercepted.
            if (this.isSwiping) {
                return false;
            }
            // A mostly upward drag past the slop is never intercepted; horizontal drags scroll.
            float f = -y;
            float f2 = (float) this.touchSlop;
            if (f <= f2 || f * 2.0f <= Math.abs(x)) {
                // Downward drags make f negative, so for them only the slop gates interception.
                // Example: slop 8, x 30, upward 10 intercepts because 30 > 20.
                return Math.abs(x) > f2 && Math.abs(x) > f * 2.0f && super.onInterceptTouchEvent(motionEvent);
            }
            this.isSwiping = true;
            return false;
        }
    }
}
