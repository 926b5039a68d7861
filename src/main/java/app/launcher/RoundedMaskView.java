/*
 * Draws a wallpaper backdrop around or inside the split-screen cells. setMask builds two clip
 * paths from the cell rectangles: the rounded cells themselves, and the corner slivers between
 * each rectangle and its rounded version. onDraw clips to the content band, fills it from the
 * SplitScreenUtils backdrops or a solid colour, dims it when inverted, and then strokes a gradient
 * outline around every cell outside the clip.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.View;

/**
 * Wallpaper backdrop clipped around the split cells (inverted, dimmed) or to
 * their rounded corners, with a gradient outline on each cell.
 */
public final class RoundedMaskView extends View {
    public boolean inverted;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint dimPaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path roundedPath = new Path();
    public final Path fullPath = new Path();
    public RectF[] rects = new RectF[0];

    public RoundedMaskView(Context context) {
        super(context);
        // Partially transparent dark fill, laid over the backdrop only in inverted mode.
        dimPaint.setColor(0x8C0C0A18);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(SplitScreenUtils.floatDpToPx(context, 2));
    }

    public final void setMask(Rect[] masks, boolean invert) {
        inverted = invert;
        rects = new RectF[masks.length];

        roundedPath.reset();
        roundedPath.setFillType(Path.FillType.EVEN_ODD);
        fullPath.reset();
        fullPath.setFillType(Path.FillType.EVEN_ODD);
        for (int i = 0; i < masks.length; i++) {
            rects[i] = new RectF(masks[i]);
            roundedPath.addRoundRect(rects[i], 36, 36, Path.Direction.CW);
            fullPath.addRect(rects[i], Path.Direction.CW);
            // Under EVEN_ODD fill, the plain rectangle plus its rounded copy leaves only the four
            // corner pieces, where one shape covers and the other does not.
            fullPath.addRoundRect(rects[i], 36, 36, Path.Direction.CW);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing is limited to a band from y 96 down to the height minus the status-bar offset.
        int contentBottom = getHeight() - SplitScreenUtils.getStatusBarOffset(getContext());
        canvas.save();
        canvas.clipRect(0, 96, getWidth(), contentBottom);

        // Inverted: blurred backdrop outside the cells. Otherwise: the sharper
        // backdrop in the cell corners, falling back to the blurred one.
        Bitmap backdrop = inverted ? null : SplitScreenUtils.backgroundBitmap;
        if (backdrop == null) backdrop = SplitScreenUtils.iconBitmap;
        if (inverted) {
            // Inverted mode paints everywhere except the rounded cells, so the cells stay
            // see-through.
            canvas.clipPath(roundedPath, Region.Op.DIFFERENCE);
        } else {
            // Normal mode paints only the corner slivers, filling the gaps the rounded cells leave
            // inside their rectangles.
            canvas.clipPath(fullPath);
        }
        if (backdrop != null) {
            // The bitmap is stretched over the full view rather than the clipped band, so its
            // position matches SplitPreviewView.
            canvas.drawBitmap(backdrop, null,
                    new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
        } else {
            canvas.drawColor(0xFF0C0A18);
        }
        if (inverted) canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        // The clip is restored before the outlines, so the borders are drawn in full and not cut
        // by the mask.
        canvas.restore();

        for (RectF rect : rects) {
            borderPaint.setShader(new LinearGradient(
                    0f, rect.top, 0f, rect.bottom,
                    new int[] {0x8CFFFFFF, 0x26FFFFFF, 0x40FFFFFF},
                    new float[] {0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            // The 36-px radius matches the paths, so each outline follows the cell's clipped edge.
            canvas.drawRoundRect(rect, 36, 36, borderPaint);
        }
    }
}
