/*
 * Shows a preview of the two split-screen cells. The constructor resolves the apps stored under
 * "split_top" and "split_bottom" into icons and labels. setCellRects supplies the cell positions.
 * onDraw paints the blurred backdrop in the content band and then, for each cell, a scrim, an
 * outline, the icon and the label. Slot 0 is always the top app and slot 1 the bottom app, so the
 * placements must come in that order.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Preview of the split-screen layout: two rounded cells showing the saved top and bottom apps. */
public final class SplitPreviewView extends View {
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Drawable[] iconDrawables = new Drawable[2];
    public final String[] labels = new String[2];
    public RectF[] cellBounds = new RectF[] {new RectF(), new RectF()};

    public SplitPreviewView(Context context) {
        super(context);
        scrimPaint.setColor(0xF2181530);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(SplitScreenUtils.floatDpToPx(context, 2));
        strokePaint.setColor(0x66FFFFFF);
        labelPaint.setColor(SplitScreenUtils.idleTextColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(SplitScreenUtils.floatDpToPx(context, 26));
        labelPaint.setTypeface(SplitScreenUtils.getInterTypeface(context, 700));

        PackageManager pm = context.getPackageManager();
        String[] keys = {"split_top", "split_bottom"};
        for (int i = 0; i < 2; i++) {
            // A missing stored component leaves that slot's icon and label null, and onDraw then
            // draws only the empty cell.
            ComponentName component = SplitScreenUtils.getStoredComponent(context, keys[i]);
            if (component == null) continue;
            try {
                iconDrawables[i] = new RoundedIconDrawable(
                        pm.getActivityIcon(component), SplitScreenUtils.floatDpToPx(context, 2));
                // The label is loaded from the activity's own info, and String.valueOf turns the
                // CharSequence into text.
                labels[i] = String.valueOf(pm.getActivityInfo(component, 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException ignored) {
                // App no longer installed: leave the cell without icon and label.
            }
        }
    }

    public final void setCellRects(Rect[] placements) {
        // Only the first two placements are used, and at least two are required. Index 0 pairs
        // with the top app and index 1 with the bottom app.
        cellBounds = new RectF[] {
                new RectF(placements[0]),
                new RectF(placements[1]),
        };
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only the blurred backdrop is used here, never the sharper backgroundBitmap.
        Bitmap backdrop = SplitScreenUtils.iconBitmap;
        int contentBottom = getHeight() - SplitScreenUtils.getStatusBarOffset(getContext());

        canvas.save();
        // The clip keeps the backdrop to the same band as RoundedMaskView, from y 96 to the height
        // minus the status-bar offset.
        canvas.clipRect(0, 96, getWidth(), contentBottom);
        if (backdrop != null) {
            canvas.drawBitmap(backdrop, null, new Rect(0, 0, getWidth(), getHeight()),
                    bitmapPaint);
        } else {
            canvas.drawColor(0xFF0C0A18);
        }
        canvas.restore();

        int iconSize = SplitScreenUtils.floatDpToPx(getContext(), 120);
        for (int i = 0; i < cellBounds.length; i++) {
            RectF rect = cellBounds[i];
            // The scrim is drawn first and the stroke on top, both with the 36-px corner radius
            // used by RoundedMaskView.
            canvas.drawRoundRect(rect, 36, 36, scrimPaint);
            canvas.drawRoundRect(rect, 36, 36, strokePaint);

            float centerX = rect.centerX();
            // The icon's center is raised 24 dp above the cell's center to leave room for the
            // label below it.
            float centerY = rect.centerY() - SplitScreenUtils.floatDpToPx(getContext(), 24);
            if (iconDrawables[i] != null) {
                // The icon's bounds are a square of iconSize centered on (centerX, centerY). They
                // are rounded to whole pixels because setBounds takes ints.
                iconDrawables[i].setBounds(
                        Math.round(centerX - iconSize / 2f),
                        Math.round(centerY - iconSize / 2f),
                        Math.round(centerX + iconSize / 2f),
                        Math.round(centerY + iconSize / 2f));
                iconDrawables[i].draw(canvas);
            }
            if (labels[i] != null) {
                // The text is centered on centerX by the paint's CENTER alignment, and its
                // baseline sits 44 dp below the icon's bottom edge.
                canvas.drawText(
                        labels[i],
                        centerX,
                        centerY + iconSize / 2f
                                + SplitScreenUtils.floatDpToPx(getContext(), 44),
                        labelPaint);
            }
        }
    }
}
