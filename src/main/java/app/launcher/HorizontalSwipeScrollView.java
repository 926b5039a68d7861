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

    public HorizontalSwipeScrollView(GeeStatusBar statusBar) {
        super(statusBar);
        this.touchSlop = ViewConfiguration.get(statusBar).getScaledTouchSlop();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // ACTION_DOWN records the origin and clears the upward latch for the new gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
            this.isSwiping = false;
            return super.onInterceptTouchEvent(event);
        } else if (action != MotionEvent.ACTION_MOVE) {
            return super.onInterceptTouchEvent(event);
        } else {
            float dx = event.getX() - this.downX;
            float dy = event.getY() - this.downY;
            // Once an upward drag is latched, the rest of the gesture is never intercepted.
            if (this.isSwiping) {
                return false;
            }
            // A mostly upward drag past the slop is never intercepted; horizontal drags scroll.
            float up = -dy;
            if (up <= touchSlop || up * 2.0f <= Math.abs(dx)) {
                // Downward drags make up negative, so for them only the slop gates interception.
                // Example: slop 8, dx 30, upward 10 intercepts because 30 > 20.
                return Math.abs(dx) > touchSlop && Math.abs(dx) > up * 2.0f && super.onInterceptTouchEvent(event);
            }
            this.isSwiping = true;
            return false;
        }
    }
}
