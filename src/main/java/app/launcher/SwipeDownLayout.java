/*
 * Watches each gesture for a downward drag of more than 28dp in raw screen coordinates and opens
 * the status bar's shade once per gesture. Returning true from the intercept on the first
 * qualifying move makes the framework cancel the child's touch and route the rest of the gesture
 * to onTouchEvent, which always consumes.
 */
package app.launcher;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.GeeStatusBar;

/**
 * Перехватывает свайп вниз длиннее 28dp и раскрывает шторку; после срабатывания событие жеста
 * забирается у дочерних вьюх.
 */
public final class SwipeDownLayout extends FrameLayout {
    public float startY;
    public boolean swiped;
    public final GeeStatusBar bar;

    public SwipeDownLayout(GeeStatusBar bar, GeeStatusBar context) {
        super(context);
        this.bar = bar;
    }

    /** Общая логика перехвата/потребления: свайп вниз — открыть шторку и забрать событие. */
    public boolean handleTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw coordinates measure the drag on screen, independent of this view's own position.
            this.startY = event.getRawY();
            // The flag is reset at the start of each gesture so every new swipe can open the shade
            // again.
            this.swiped = false;
            return false;
        }
        // Once swiped is set, further moves in the same gesture are ignored, so the shade is shown
        // only once.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !this.swiped) {
            float dy = event.getRawY() - this.startY;
            int threshold = SplitScreenUtils.floatDpToPx(bar, 28.0f);
            // Example at density 2: the threshold is 56px, so a drag from 100 to 157 (dy 57) opens
            // the shade and a drag to 150 does not.
            if (dy > threshold) {
                this.swiped = true;
                bar.shadePanel.show();
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        // Always returning true keeps later events of a gesture arriving here even when no child
        // took the initial down event.
        return true;
    }
}
