/*
 * Draws a rounded rectangle with a fill and a gradient border, with colours chosen by an integer
 * mode and by SplitScreenUtils.isDarkTheme. onBoundsChange prepares every paint, so colours change
 * only when the bounds change; draw re-reads the theme only to pick its path. In light theme, a
 * mode 1 drawable attached to a View paints the matching part of SplitScreenUtils.iconBitmap,
 * clipped to the rounded shape and overlaid with a tint and a top shine. Both paths finish with
 * the border. ClimatePanel uses mode 1 for the panel, 2 for idle buttons, 3 for active ones and 4
 * for active defrost buttons.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Rounded backdrop for tiles and panels, styled by mode and theme */
public final class StateBackground extends Drawable {

    public final int mode;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Requested corner radius; draw clamps it to half the shape's height.
     */
    public float radius;
    public final float strokeWidth;
    /**
     * Shape rectangle: the bounds inset by half the stroke width.
     */
    public final RectF bounds = new RectF();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final android.graphics.Path path = new android.graphics.Path();
    public final Rect clipRect = new Rect();
    /**
     * Scratch buffer that getLocationOnScreen fills on each bitmap draw.
     */
    public final int[] location = new int[2];

    // Active-state (mode 3) fill colors: the flat color in dark theme, and the
    // gradient's top and bottom in light theme.
    public static int colorTop = 0xFF5B3DF0;
    public static int colorMiddle = 0xFF8F7BFF;
    public static int colorBottom = 0xFF4A2CE0;

    public StateBackground(int mode, float radius, float strokeWidth) {
        this.mode = mode;
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Clamping turns short shapes into pills: a 44 dp radius on a rect 60 px tall becomes 30
        // px.
        float r = Math.min(radius, bounds.height() / 2f);
        // In light theme, panels (mode 1) draw the screen bitmap behind them.
        Bitmap bitmap = SplitScreenUtils.iconBitmap;
        if (!SplitScreenUtils.isDarkTheme && mode == 1 && bitmap != null
                && getCallback() instanceof View) {
            // Sample the bitmap at this component's on-screen location, scaled
            // to the bitmap's size.
            View source = (View) getCallback();
            source.getLocationOnScreen(location);
            // Maps screen pixels to bitmap pixels. If the bitmap is a quarter of bitmapWidth wide,
            // scaleX is 0.25, so a shape whose left edge is at screen x 401 samples from bitmap x
            // round(401 × 0.25) = 100.
            float scaleX = bitmap.getWidth() / (float) SplitScreenUtils.bitmapWidth;
            float scaleY = bitmap.getHeight() / (float) SplitScreenUtils.bitmapHeight;
            int left = Math.round((location[0] + bounds.left) * scaleX);
            int top = Math.round((location[1] + bounds.top) * scaleY);
            int right = Math.round((location[0] + bounds.right) * scaleX);
            int bottom = Math.round((location[1] + bounds.bottom) * scaleY);
            clipRect.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(bounds, r, r, android.graphics.Path.Direction.CW);
            canvas.save();
            canvas.clipPath(path);
            // The source rect is stretched to fill bounds, magnifying a scaled-down bitmap back to
            // size; FILTER_BITMAP_FLAG smooths the result.
            canvas.drawBitmap(bitmap, clipRect, bounds, bitmapPaint);
            canvas.restore();
            // Tint and top shine over the bitmap.
            canvas.drawRoundRect(bounds, r, r, highlightPaint);
            canvas.drawRoundRect(bounds, r, r, shinePaint);
        } else {
            canvas.drawRoundRect(bounds, r, r, fillPaint);
        }
        // Drawn after either fill path so the border stays on top.
        canvas.drawRoundRect(bounds, r, r, strokePaint);
    }

    @Override
    public final void setAlpha(int a) {
        fillPaint.setAlpha(a);
        strokePaint.setAlpha(a);
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
        // The filter reaches the fill paint alone.
        fillPaint.setColorFilter(filter);
    }

    @Override
    public final int getOpacity() {
        // Reported as TRANSLUCENT because fills and borders carry alpha and the rounded corners
        // leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
        // Half-stroke inset keeps the centred border inside the bounds: with a 2 px stroke on
        // bounds 0 to 100, the shape spans 1 to 99.
        this.bounds.inset(strokeWidth / 2f, strokeWidth / 2f);
        boolean dark = SplitScreenUtils.isDarkTheme;
        // The active state has its own fill in both themes; the other states follow the theme.
        if (mode == 3) {
            if (dark) {
                // Dark-theme "on" is a single flat color
                fillPaint.setShader(null);
                fillPaint.setColor(colorTop);
            } else {
                // Here bounds is the Rect parameter, which shadows the field, so this gradient and
                // the later ones span the bounds before the inset.
                fillPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                        colorMiddle, colorBottom, Shader.TileMode.CLAMP));
            }
        } else if (dark) {
            // Opaque flat fill per mode
            fillPaint.setShader(null);
            fillPaint.setColor(mode == 1 ? 0xFFFDFDFF : mode == 2 ? 0xFFE8E9EE
                    : mode == 4 ? 0xFFFFDFC7 : mode == 5 ? 0xFFD9ECFB : 0xFFF2F3F7);
        } else {
            // Translucent tint per mode; any other mode is invalid.
            fillPaint.setShader(null);
            int fill;
            if (mode == 1) {
                fill = 0x15FFFFFF;
            } else if (mode == 2) {
                fill = 0x1FFFFFFF;
            } else if (mode == 3) {
                fill = 0;
            } else if (mode == 4) {
                fill = 0x42FF8A3D;
            } else if (mode == 5) {
                fill = 0x3D4FC3F7;
            } else {
                throw new NullPointerException();
            }
            fillPaint.setColor(fill);
        }
        // Highlight and shine are set for every mode, but draw uses them only on its light-theme
        // bitmap path.
        highlightPaint.setColor(SplitScreenUtils.isDarkTheme ? 0x20FFFFFF : 0x52101018);
        // The shine fades from faint white to transparent over the top 45% of the height.
        shinePaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + bounds.height() * 0.45f,
                0x24FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // Non-highlighted modes get a flat faint border in dark theme.
        if (dark && mode != 3 && mode != 4 && mode != 5) {
            strokePaint.setShader(null);
            strokePaint.setColor(0x1F000000);
            return;
        }
        // Border gradient from the top edge to the bottom edge, with a dimmed gray middle.
        int top;
        if (SplitScreenUtils.isDarkTheme && mode != 3 && mode != 4 && mode != 5) {
            top = 0x80575A65;
        } else if (mode == 1) {
            top = 0x8CFFFFFF;
        } else if (mode == 2) {
            top = 0x66FFFFFF;
        } else if (mode == 3) {
            top = 0x73FFFFFF;
        } else if (mode == 4) {
            top = 0x80FFB27A;
        } else if (mode == 5) {
            top = 0x8094DCFF;
        } else {
            throw new NullPointerException();
        }
        int bottom;
        if (SplitScreenUtils.isDarkTheme && mode != 3 && mode != 4 && mode != 5) {
            bottom = 0x1A575A65;
        } else if (mode == 1) {
            bottom = 0x2EFFFFFF;
        } else if (mode == 2) {
            bottom = 0x1AFFFFFF;
        } else if (mode == 3) {
            bottom = 0x26FFFFFF;
        } else if (mode == 4) {
            bottom = 0x26FF8A3D;
        } else if (mode == 5) {
            bottom = 0x264FC3F7;
        } else {
            throw new NullPointerException();
        }
        // Three stops: the top colour, a grey (87, 90, 101) at mid height with half the bottom
        // colour's alpha, and the bottom colour. For mode 3, the bottom alpha 0x26 = 38 gives a
        // middle alpha of 19.
        strokePaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                new int[]{top, Color.argb(Color.alpha(bottom) / 2, 87, 90, 101), bottom},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }
}
