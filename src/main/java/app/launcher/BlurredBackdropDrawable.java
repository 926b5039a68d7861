/*
 * Draws a shared bitmap from SplitScreenUtils stretched over the drawable's bounds, then a
 * translucent fill over it. The fill's color depends on whether that bitmap exists and on
 * SplitScreenUtils.isDarkTheme. Both are read on every draw, so a change shows only after the
 * drawable is redrawn.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class BlurredBackdropDrawable extends Drawable {
    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, so the stretched bitmap is filtered when scaled.
     */
    public final Paint bitmapPaint = new Paint(2);
    public final Paint fillPaint = new Paint();

    // Draws the bitmap, if any, under a theme-dependent translucent tint.
    @Override
    public final void draw(Canvas canvas) {
        Bitmap bitmap = SplitScreenUtils.iconBitmap;
        Rect bounds = getBounds();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
            fillPaint.setColor(SplitScreenUtils.isDarkTheme ? 956301311 : -1207170536);
        } else {
            fillPaint.setColor(SplitScreenUtils.isDarkTheme ? -353242379 : -234092008);
        }
        canvas.drawRect(bounds, fillPaint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
