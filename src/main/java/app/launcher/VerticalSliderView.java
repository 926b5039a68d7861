/*
 * Draws a vertical slider whose value, from 0 to 1, fills a rounded tile from the bottom, with an
 * icon, a label and a percentage whose colours change as the fill passes them. Dragging changes
 * the value relative to where the touch began. valueListener receives each new value,
 * touchListener receives true on press and false on release, and releaseAction runs after release.
 * onSizeChanged builds the gradient and the clip path that onDraw uses.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.renverix.atlaslauncher.GeeStatusBar;

import java.util.function.Consumer;

public final class VerticalSliderView extends View {
    public Consumer valueListener;
    public DispatchRunnable releaseAction;
    public Consumer touchListener;
    public float value;
    public float startValue;
    public float startY;
    /**
     * Divides the drag distance, so a scale of 2 needs twice the drag for the same change.
     */
    public float scale = 1f;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    public final String label;
    public final Drawable icon;

    public VerticalSliderView(GeeStatusBar activity, int iconRes, String label) {
        super(activity);
        this.label = label;
        this.icon = activity.getDrawable(iconRes).mutate();
        setBackground(new StateBackground(2, dpToPx(30f), dpToPx(1.5f)));
        textPaint.setTypeface(SplitScreenUtils.getInterTypeface(activity, 700));
        textPaint.setTextSize(dpToPx(20f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription(label);
    }

    public final int dpToPx(float dp) {
        return SplitScreenUtils.floatDpToPx(getContext(), dp);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Example: value 0.25 on a 400 px view puts the fill top at 300, so the lower quarter is
        // filled.
        float fillTop = (1f - value) * height;
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawRect(0f, fillTop, width, height, fillPaint);
        canvas.restore();

        int iconSize = dpToPx(48f);
        int iconTop = height - iconSize - dpToPx(26f);
        icon.setBounds((width - iconSize) / 2, iconTop,
                (width + iconSize) / 2, iconTop + iconSize);
        // The icon turns dark once the fill top rises above the icon's middle, and always in the
        // dark theme.
        boolean inverted = fillTop < iconTop + iconSize / 2f || SplitScreenUtils.isDarkTheme;
        icon.setTint(inverted ? -15002320 : -1);
        icon.draw(canvas);

        // Each text line turns dark once the fill top rises above a point just below its baseline:
        // 44 dp for the label drawn at 40 dp, and 70 dp for the percentage drawn at 68 dp.
        textPaint.setColor(fillTop < dpToPx(44f) ? -15002320 : SplitScreenUtils.accentColor);
        canvas.drawText(label, width / 2f, dpToPx(40f), textPaint);
        textPaint.setColor(fillTop < dpToPx(70f) ? -15002320 : SplitScreenUtils.idleTextColor);
        canvas.drawText(Math.round(value * 100f) + "%", width / 2f, dpToPx(68f), textPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        fillPaint.setShader(new LinearGradient(0f, 0f, 0f, h,
                -1, -2501889, Shader.TileMode.CLAMP));
        clipPath.reset();
        float radius = dpToPx(30f);
        bounds.set(0f, 0f, w, h);
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from intercepting the gesture while the slider is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (touchListener != null) {
                    touchListener.accept(true);
                }
                startY = event.getY();
                startValue = value;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving up raises the value: from 0.5 on a 400 px view with scale 1, a 100 px
                // drag up gives 0.75. Changes under 0.001 are ignored, and the result is clamped
                // to the range 0 to 1.
                float changed = startValue + (startY - event.getY()) / (getHeight() * scale);
                if (Math.abs(changed - value) < 0.001f) {
                    return true;
                }
                value = Math.max(0f, Math.min(1f, changed));
                invalidate();
                if (valueListener != null) {
                    valueListener.accept(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.accept(false);
                }
                if (releaseAction != null) {
                    releaseAction.run();
                }
                return true;
            default:
                return true;
        }
    }
}
