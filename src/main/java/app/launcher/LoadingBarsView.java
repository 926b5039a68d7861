/*
 * Draws three rounded bars, each 6dp wide with 3dp gaps, centred across the view and standing on
 * its bottom edge. While animating, each bar's height follows the absolute sine of phase, offset
 * by 1.3 radians per bar, which gives a staggered wave. Otherwise all three sit at a quarter of
 * the height. animating and phase are written from outside this class. The fill gradient is
 * rebuilt on each size change, and the pending animator callback is removed on detach.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.renverix.atlaslauncher.GeeStatusBar;

/**
 * Три столбика-эквалайзер: пока {@link #animating} включён, их высота колеблется по фазе
 * {@link #phase}, иначе они низкие и ровные.
 */
public final class LoadingBarsView extends View {
    public boolean animating;
    public float phase;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final PeriodicTask animator = new PeriodicTask(1, this);

    public LoadingBarsView(GeeStatusBar context) {
        super(context);
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the pending callback stops the animator from running for a view that is no
        // longer shown.
        removeCallbacks(this.animator);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int bar = SplitScreenUtils.floatDpToPx(getContext(), 6.0f);
        int gap = SplitScreenUtils.floatDpToPx(getContext(), 3.0f);
        int bottom = getHeight();
        int totalWidth = bar * 3 + gap * 2;
        float left = (getWidth() - totalWidth) / 2.0f;
        float radius = SplitScreenUtils.floatDpToPx(getContext(), 2.0f);
        for (int i = 0; i < 3; i++) {
            float scale;
            if (this.animating) {
                // The scale ranges from 0.35 to 1.0. Example with phase 0: bar 0 gets sin 0, so
                // 0.35; bar 1 gets |sin 1.3|, about 0.964, so about 0.98 of the height.
                scale = 0.35f + 0.65f * (float) Math.abs(Math.sin(this.phase + i * 1.3));
            } else {
                scale = 0.25f;
            }
            // A floor of 4dp keeps the bars visible even when the view is very short.
            float top = bottom - Math.max(SplitScreenUtils.floatDpToPx(getContext(), 4.0f), scale * bottom);
            rect.set(left, top, left + bar, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
            left += bar + gap;
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The gradient runs top to bottom over the new height, from colorMiddle at the top to
        // colorTop at the bottom, so it must be rebuilt whenever the height changes.
        paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height,
            StateBackground.colorMiddle, StateBackground.colorTop, Shader.TileMode.CLAMP));
    }

}
