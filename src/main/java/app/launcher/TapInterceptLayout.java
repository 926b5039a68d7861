/*
 * Reports taps to a consumer without taking events from children. It only watches in
 * onInterceptTouchEvent and always returns false. A tap is an up event that ends within touch slop
 * of the recorded down position.
 */
package app.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * Ловит тап, не мешая кликам по дочерним вьюхам: события никогда не перехватываются.
 */
public final class TapInterceptLayout extends FrameLayout {
    public float downX;
    public float downY;
    public final Consumer onTap;
    public final int touchSlop;

    public TapInterceptLayout(Context context, Consumer onTap) {
        super(context);
        this.onTap = onTap;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - this.downX, event.getY() - this.downY)
                        < this.touchSlop) {
            // The consumer receives the up MotionEvent itself.
            this.onTap.accept(event);
        }
        return false;
    }
}
