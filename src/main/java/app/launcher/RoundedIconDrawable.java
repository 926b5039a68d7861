/*
 * Draws a wrapped Drawable inside its own bounds, shrunk by inset on every side and clipped to a
 * rounded rectangle that is rebuilt on each draw. Intrinsic size, alpha and color filter are
 * passed straight through to the wrapped icon.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** An app icon inset by a few pixels and clipped to a rounded square. */
public final class RoundedIconDrawable extends Drawable {
    public final Drawable icon;
    public final int inset;
    public final Path clip = new Path();

    public RoundedIconDrawable(Drawable icon, int inset) {
        this.icon = icon;
        this.inset = inset;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With bounds 0..100 and inset 4, the area is 4..96, a 92 px square.
        RectF area = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        // Corners of about a fifth of the icon, the usual launcher squircle look.
        float radius = Math.min(area.width(), area.height()) * 0.22f;
        // The Path field is reused, so reset clears the previous draw's shape before the new one
        // is added.
        clip.reset();
        // For that 92 px square the corner radius is 92 × 0.22 ≈ 20.2 px.
        clip.addRoundRect(area, radius, radius, Path.Direction.CW);
        // save and restoreToCount limit the clip to this icon, so later drawing on the same canvas
        // is not clipped.
        int saved = canvas.save();
        canvas.clipPath(clip);
        // The icon's bounds are overwritten on every draw to match the inset area.
        icon.setBounds(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
        icon.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always TRANSLUCENT, because the rounded corners leave transparent pixels whatever the
        // icon is.
        return PixelFormat.TRANSLUCENT;
    }
}
