/*
 * Paints a background from a four-colour palette. First comes a diagonal linear gradient from
 * colour 0 at the top-left to colour 1 at the bottom-right. Over it go two radial spots in colours
 * 2 and 3, each fading from partly opaque at its centre to fully transparent at its radius. All
 * three layers reuse one Paint by swapping its shader, which is cleared at the end.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Фон-«сияние»: диагональный градиент и два полупрозрачных радиальных пятна поверх него.
 */
public final class AuroraDrawable extends Drawable {
    /**
     * Палитры: два цвета градиента и цвета двух пятен.
     */
    public static final int[][] PALETTES = {
        {-724225, -1645829, -3160833, -9750},
        {-2579, -6954, -13914, -7258},
        {-984076, -2100247, -4921395, -2494009},
        {-1050881, -1970692, -4401153, -2233089},
        {-198416, -922658, -1320520, -464690},
    };

    /**
     * The one shared paint carries the alpha and colour filter set on this drawable, so they apply
     * to all three layers.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int[] colors;

    public AuroraDrawable(int[] colors) {
        this.colors = colors;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float w = bounds.width();
        float h = bounds.height();
        // Empty or negative bounds draw nothing; a zero size would also give the radial gradients
        // a zero radius, which RadialGradient rejects.
        if (w <= 0 || h <= 0) {
            return;
        }
        // базовый градиент
        paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, colors[0], colors[1], Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        // пятна
        paint.setShader(new RadialGradient(
                bounds.left + (0.24f * w),
                bounds.top + (0.28f * h),
                Math.max(w, h) * 0.55f, new int[]{0xB4000000 | (colors[2] & 0xFFFFFF), colors[2] & 0xFFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(new RadialGradient(
                bounds.left + (0.82f * w),
                bounds.top + (0.76f * h),
                Math.max(w, h) * 0.62f, new int[]{0xBE000000 | (colors[3] & 0xFFFFFF), colors[3] & 0xFFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        // Dropping the shader stops the paint from holding the last gradient between draws.
        paint.setShader(null);
    }

    @Override
    public void setAlpha(int kozel) {
        paint.setAlpha(kozel);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE; 
    }
}
