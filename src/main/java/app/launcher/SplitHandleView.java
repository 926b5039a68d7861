/*
 * A small window holding the split divider handle. A touch that moves beyond the system slop
 * starts a drag. Each later move recomputes both pane rectangles from the finger position and
 * moves this window, the bar cells and the mask together. Lifting the finger commits the ratio.
 * The touch and window start positions are kept in fields between events, so ACTION_DOWN must come
 * first for a drag to be measured.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * The divider between the two split panes: a window of its own, 34 dp high, dragged up or down to
 * change the split ratio. It moves the same way as SplitHandleLayout's drag.
 */
public final class SplitHandleView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int touchSlop;
    public float touchStartY;
    public int windowStartY;
    public boolean dragging;

    public SplitHandleView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The colour is chosen once, at construction, from the theme flag.
        paint.setColor(SplitScreenUtils.isDarkTheme ? 0xFF1B1530 : 0xFFFFFFFF);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A centred pill, 96 x 6 dp.
        float width = SplitScreenUtils.floatDpToPx(getContext(), 96);
        float height = SplitScreenUtils.floatDpToPx(getContext(), 6);
        float left = (getWidth() - width) / 2f;
        // The corner radius is half the pill's height, so its ends are fully round.
        float top = (getHeight() - height) / 2f;
        canvas.drawRoundRect(left, top, left + width, top + height, height / 2f, height / 2f, paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // This is half of the 34 dp window height in px. It converts between the window's top edge
        // and its centre.
        int half = SplitScreenUtils.floatDpToPx(getContext(), 34) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                OverlayManager.scheduleAutoHide();
                // Raw coordinates, because the window itself moves during the drag.
                touchStartY = ev.getRawY();
                windowStartY = ((WindowManager.LayoutParams) getLayoutParams()).y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getRawY() - touchStartY) > touchSlop) {
                    dragging = true;
                    OverlayManager.showSplitPreview();
                }
                if (dragging) {
                    // The offset is applied to the window's starting y: a start of 800 and a
                    // finger moved 50 px up gives 750.
                    int y = windowStartY + Math.round(ev.getRawY() - touchStartY);
                    Rect[] rects = SplitScreenUtils.computeSplitRects(OverlayManager.appContext,
                            OverlayManager.ratioForY(y + half - 20));
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                    // The inverse of commitSplitRatio: centred on the 40 px gap under the top pane.
                    lp.y = rects[0].bottom + 20 - half;
                    OverlayManager.windowManager.updateViewLayout(this, lp);
                    if (OverlayManager.splitBar != null) OverlayManager.splitBar.setCellRects(rects);
                    OverlayManager.mask.setMask(rects, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap with no drag commits nothing, so the ratio stays as it was.
                if (dragging) {
                    OverlayManager.commitSplitRatio();
                }
                dragging = false;
                break;
        }
        // Every event is consumed, so the MOVE and UP events of the same gesture reach this view.
        return true;
    }
}
