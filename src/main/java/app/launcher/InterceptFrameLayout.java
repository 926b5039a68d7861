/*
 * Varies FrameLayout by mode. Modes 1 and 2 intercept every touch, so children never receive touch
 * events. Mode 0 forces a square by measuring the height exactly at the width's size.
 */
package app.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class InterceptFrameLayout extends FrameLayout {
    public final int mode;

    public InterceptFrameLayout(Context ctx, int mode) {
        super(ctx);
        this.mode = mode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (this.mode) {
            case 1:
                return true;
            case 2:
                return true;
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        switch (this.mode) {
            case 0:
                int width = MeasureSpec.getSize(wSpec);
                // With a width spec of 300px, the height spec becomes EXACTLY 300px, whatever the
                // parent allowed.
                int exact = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                super.onMeasure(wSpec, exact);
                break;
            default:
                super.onMeasure(wSpec, hSpec);
                break;
        }
    }
}
