/*
 * All value changes, whether from taps, drags or outside callers, go through setValue, which
 * clamps to [minValue, maxValue] and notifies the listener only on a real change. onSizeChanged
 * builds the rounded clip path that onDraw uses to contain the fill, and onTouchEvent turns
 * gestures into half-unit steps. While value is NaN, the fill is skipped and touches are ignored,
 * so the control stays inert until a first value is set.
 */
package app.launcher;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.geely.geelauncher.R;

import java.util.function.Consumer;

// Регулятор значения: стрелки вверх/вниз и заливка-градиент снизу вверх, высота и
// цвет которой зависят от значения (синий у минимума, оранжевый у максимума).
// Тап по верхней/нижней половине меняет значение на 0.5, перетаскивание —
// на 0.5 за каждые 30dp. Каждое изменение передаётся в listener.

public final class ChevronValueView extends View {
    public final String description;
    public final Consumer listener;
    public final int touchSlop;

    public final Paint gradientPaint = new Paint(1);
    public final Paint labelPaint = new Paint(1);
    public final Paint subtitlePaint = new Paint(1);
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public final Drawable upIcon;
    public final Drawable downIcon;

    /**
     * NaN means no value yet; because NaN compares unequal to everything, the first setValue
     * always stores, redraws and notifies.
     */
    public float value = Float.NaN;
    public float minValue = 16.0F;
    public float maxValue = 28.0F;

    /**
     * downY and startValue are captured on ACTION_DOWN, so a drag is measured from the gesture's
     * origin rather than accumulated per move event.
     */
    public float downY;
    public float startValue;
    public boolean dragging;
    public boolean pressed;

    public ChevronValueView(Activity activity, String description, Consumer listener) {
        super(activity);
        this.description = description;
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setBackground(new StateBackground(2, dp(34.0F), dp(1.5F)));

        upIcon = activity.getDrawable(R.drawable.ic_chevron_up).mutate();
        downIcon = activity.getDrawable(R.drawable.ic_chevron_down).mutate();
        upIcon.setTint(SplitScreenUtils.accentColor);
        downIcon.setTint(SplitScreenUtils.accentColor);

        labelPaint.setTypeface(SplitScreenUtils.getInterTypeface(activity, 600));
        labelPaint.setTextSize(dp(50.0F));
        labelPaint.setColor(SplitScreenUtils.idleTextColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        subtitlePaint.setTypeface(SplitScreenUtils.getInterTypeface(activity, 500));
        subtitlePaint.setTextSize(dp(18.0F));
        subtitlePaint.setColor(SplitScreenUtils.accentColor);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);

        setContentDescription(description);
    }

    public final void setValue(float newValue) {
        // With the default range, 30 becomes 28 and 10 becomes 16; a result equal to the current
        // value triggers no redraw or callback.
        float clamped = Math.max(minValue, Math.min(maxValue, newValue));
        if (clamped != value) {
            value = clamped;
            invalidate();
            listener.accept(Float.valueOf(clamped));
        }
    }

    public final int dp(float value) {
        return SplitScreenUtils.floatDpToPx(getContext(), value);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (!Float.isNaN(value) && maxValue > minValue) {
            // With the default range, value 22 gives fraction (22-16)/12 = 0.5, so the top colour
            // is R 158, G 130, B 158. liftY is bottom - 0.56*bottom, filling the lower 56% of the
            // view; at the minimum, 12% stays filled.
            float fraction = (value - minValue) / (maxValue - minValue);
            fraction = Math.max(0.0F, Math.min(1.0F, fraction));
            float bottom = height;
            int color = (int) (194.0F * fraction + 61.0F) << 16 | 0xFF000000 | (int) (-17.0F * fraction + 139.0F) << 8
                    | (int) (fraction * -194.0F + 255.0F);
            // The gradient runs from a fixed colour at the bottom edge to the computed colour at
            // the top, and is drawn at 43% opacity (alpha 110).
            gradientPaint.setShader(new LinearGradient(0.0F, bottom, 0.0F, 0.0F, -12743681, color, Shader.TileMode.CLAMP));
            gradientPaint.setAlpha(Math.round(255.0F * 0.43F));
            canvas.save();
            // Clipping to the 34dp rounded path keeps the rectangular fill inside the same corner
            // size that is passed to the background.
            canvas.clipPath(clipPath);
            float liftY = bottom - ((bottom * 0.88F) * fraction + (bottom * 0.12F));
            canvas.drawRect(0.0F, liftY, width, bottom, gradientPaint);
            canvas.restore();
        }
        // Both chevrons are 30dp squares centred horizontally, 12dp in from the top and bottom
        // edges.
        int chevronSize = dp(30.0F);
        int left = (width - chevronSize) / 2;
        int top = dp(12.0F);
        int right = (width + chevronSize) / 2;
        int bottomInset = dp(12.0F);
        int bottomY = bottomInset + chevronSize;
        upIcon.setBounds(left, top, right, bottomY);
        int bottom2 = height - dp(12.0F) - chevronSize;
        int bottom2Y = height - dp(12.0F);
        downIcon.setBounds(left, bottom2, right, bottom2Y);
        upIcon.draw(canvas);
        downIcon.draw(canvas);
        float centerY = height / 2.0F;
        float centerX = width / 2.0F;
        String displayValue = ClimatePanel.formatTemperature(value);
        canvas.drawText(displayValue, centerX, centerY + dp(14.0F), labelPaint);
        canvas.drawText(description, centerX, centerY + dp(44.0F), subtitlePaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds.set(0.0F, 0.0F, w, h);
        clipPath.reset();
        // Rebuilt on every size change so the clip matches the current bounds that onDraw fills
        // within.
        clipPath.addRoundRect(bounds, dp(34.0F), dp(34.0F), Path.Direction.CW);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (Float.isNaN(value)) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting, so the rest of this gesture reaches this
                // view.
                getParent().requestDisallowInterceptTouchEvent(true);
                pressed = true;
                dragging = false;
                downY = event.getY();
                startValue = value;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap without a drag steps by 0.5: the upper half raises the value and the
                    // lower half lowers it.
                    float step = event.getY() < getHeight() / 2.0F ? 0.5F : -0.5F;
                    setValue(value + step);
                }
                pressed = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - event.getY();
                // Dragging begins once the finger has moved at least touchSlop vertically, and
                // then lasts for the rest of the gesture. dy is positive upward, so moving up 45dp
                // at dp(30) per step gives 1.5; Math.round makes that 2, and the value becomes
                // startValue + 1.0.
                if (dragging || !(Math.abs(dy) < touchSlop)) {
                    dragging = true;
                    float step = dy / dp(30.0F);
                    setValue(startValue + Math.round(step) * 0.5F);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                return true;
            default:
                return true;
        }
    }
}
