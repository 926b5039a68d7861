/*
 * Draws a rounded bar of icon buttons for the split-screen handle window and, while OverlayManager
 * reports split mode, turns vertical drags into moves of that window. onInterceptTouchEvent
 * records where the touch and the window started, and takes the gesture from the child buttons
 * once movement passes the touch slop. onTouchEvent then repositions the window, split bar and
 * mask on each move. On release it stores the ratio under split_ratio in the "home" preferences
 * and reapplies the split. Outside split mode, touches go to the buttons and the default handling.
 */
package app.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

/** Pill-shaped row of buttons on the split handle; in split mode a vertical
 * drag moves the handle and saves the new split ratio. */
public final class SplitHandleLayout extends LinearLayout {

    public final int touchSlop;
    /**
     * touchStartY is the raw screen Y and windowStartY the window's Y, both captured at
     * ACTION_DOWN; each move offset is measured from them.
     */
    public float touchStartY;
    public int windowStartY;
    /**
     * Set once movement exceeds the slop, and decides whether release saves a new ratio.
     */
    public boolean dragging;

    public SplitHandleLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = SplitScreenUtils.floatDpToPx(context, 6);
        setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(SplitScreenUtils.isDarkTheme ? 0xF7FFFFFF : 0xE6141120);
        // Each button is 64dp minus the 6dp top and bottom padding, so the bar is 64dp tall and
        // this radius gives fully round ends.
        bg.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 64) / 2f);
        setBackground(bg);
        setForeground(new StateBackground(2,
                SplitScreenUtils.floatDpToPx(context, 64) / 2f, SplitScreenUtils.floatDpToPx(context, 1.5f)));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void addButton(int glyph, String cd, Runnable action) {
        View b = SplitScreenUtils.createIcon(getContext(), glyph,
                SplitScreenUtils.isDarkTheme ? 0xFF1B1530 : 0xFFFFFFFF);
        // With 6dp padding on each side, size is 64 - 6 - 6 = 52dp, and the button's width becomes
        // 52 + 18 = 70dp.
        int size = SplitScreenUtils.floatDpToPx(getContext(), 64) - getPaddingTop() - getPaddingBottom();
        int pad = SplitScreenUtils.floatDpToPx(getContext(), 14);
        b.setPadding(pad, pad, pad, pad);
        b.setContentDescription(cd);
        b.setOnClickListener(new RunnableClickListener(action, 7));
        ColorStateList cs = ColorStateList.valueOf(0x33FFFFFF);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(size / 2f);
        b.setBackground(new RippleDrawable(cs, null, bg));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                size + SplitScreenUtils.floatDpToPx(getContext(), 18), size);
        // Only buttons after the first get a 4dp left gap.
        if (getChildCount() > 0) lp.leftMargin = SplitScreenUtils.floatDpToPx(getContext(), 4);
        addView(b, lp);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside split mode nothing is intercepted, so clicks reach the buttons.
        if (!OverlayManager.splitMode) return false;
        // The drag origin is recorded here because, when a child button takes the touch,
        // onTouchEvent never sees ACTION_DOWN; returning false keeps the button pressable.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            OverlayManager.scheduleAutoHide();
            touchStartY = ev.getRawY();
            windowStartY = ((WindowManager.LayoutParams) getLayoutParams()).y;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getRawY() - touchStartY) > touchSlop) {
            dragging = true;
            OverlayManager.showSplitPreview();
            // Returning true sends the rest of the gesture to onTouchEvent and cancels the touch
            // in the child.
            return true;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (!OverlayManager.splitMode) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the touch lands on the bar itself rather than on a button.
                touchStartY = ev.getRawY();
                windowStartY = ((WindowManager.LayoutParams) getLayoutParams()).y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getRawY() - touchStartY) > touchSlop) {
                    dragging = true;
                    OverlayManager.showSplitPreview();
                }
                if (dragging) {
                    // The window follows the finger delta: a window at y 500 with a finger moved
                    // down 120px gives y 620.
                    int y = windowStartY + Math.round(ev.getRawY() - touchStartY);
                    // The ratio is derived from the handle's centre (half of 64dp, minus 20). lp.y
                    // is then recomputed from the first rect's bottom, so the handle snaps to the
                    // real split line instead of the finger. At density 1 with a bottom of 600,
                    // lp.y = 600 + (40 - 64) / 2 = 588.
                    float ratio = OverlayManager.ratioForY(
                            y + SplitScreenUtils.floatDpToPx(getContext(), 64) / 2 - 20);
                    Rect[] rects = SplitScreenUtils.computeSplitRects(
                            OverlayManager.appContext, ratio);
                    WindowManager.LayoutParams lp =
                            (WindowManager.LayoutParams) getLayoutParams();
                    lp.y = rects[0].bottom + (40 - SplitScreenUtils.floatDpToPx(getContext(), 64)) / 2;
                    OverlayManager.windowManager.updateViewLayout(this, lp);
                    if (OverlayManager.splitBar != null)
                        OverlayManager.splitBar.setCellRects(rects);
                    OverlayManager.mask.setMask(rects, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // The last snapped window y is used, not the finger, so the saved ratio
                    // matches what the user saw.
                    int y = ((WindowManager.LayoutParams) getLayoutParams()).y;
                    float ratio = OverlayManager.ratioForY(
                            y + SplitScreenUtils.floatDpToPx(getContext(), 64) / 2 - 20);
                    OverlayManager.appContext.getSharedPreferences("home",
                            Context.MODE_PRIVATE)
                            .edit().putFloat("split_ratio", ratio).apply();
                    SplitScreenUtils.restoreSplit(OverlayManager.appContext);
                    OverlayManager.mainHandler.postDelayed(new SplitScreenTask(5), 700);
                }
                // Cleared on every release or cancel, whether or not a drag happened.
                dragging = false;
                break;
        }
        // In split mode every event is consumed, so the whole gesture keeps arriving here.
        return true;
    }
}
