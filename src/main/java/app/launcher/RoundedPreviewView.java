package app.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.renverix.atlaslauncher.GeeStatusBar;

/**
 * Preview card clipped to a 34dp rounded rectangle. It shows the image center-cropped, or a
 * centered placeholder.
 */
public final class RoundedPreviewView extends View {
    public Bitmap image;
    public final Drawable placeholder;
    public final StateBackground shadow;
    /**
     * Flags 3 are ANTI_ALIAS plus FILTER_BITMAP for smooth scaling. Flag 1 is ANTI_ALIAS only.
     */
    public final Paint bitmapPaint = new Paint(3);
    public final Paint backgroundPaint = new Paint(1);
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public RoundedPreviewView(GeeStatusBar geeStatusBar, Drawable drawable) {
        super(geeStatusBar);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(SplitScreenUtils.floatDpToPx(geeStatusBar, 1.0f));
        paint.setColor(704643072);
        this.placeholder = drawable;
        this.backgroundPaint.setColor(-233302736);
        this.shadow = new StateBackground(2, SplitScreenUtils.floatDpToPx(geeStatusBar, 34.0f), SplitScreenUtils.floatDpToPx(geeStatusBar, 2.0f));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(this.clipPath);
        RectF rectF = this.bounds;
        canvas.drawRect(rectF, this.backgroundPaint);
        // Software canvases cannot draw HARDWARE-config bitmaps, so those fall back to the
        // placeholder.
        if (this.image == null || (!canvas.isHardwareAccelerated() && this.image.getConfig() == Bitmap.Config.HARDWARE)) {
            Drawable drawable = this.placeholder;
            if (drawable != null) {
                int floatDpToPx = SplitScreenUtils.floatDpToPx(getContext(), 112.0f);
                // The placeholder is a 112dp square centered in the view.
                drawable.setBounds((getWidth() - floatDpToPx) / 2, (getHeight() - floatDpToPx) / 2, (getWidth() + floatDpToPx) / 2, (getHeight() + floatDpToPx) / 2);
                drawable.draw(canvas);
            }
        } else {
            // The larger ratio makes the image cover both sides. Example: bounds 300x200, image
            // 100x100 gives scale 3, drawn 300x300 from the top, so the bottom 100 px are clipped.
            float max = Math.max(rectF.width() / this.image.getWidth(), rectF.height() / this.image.getHeight());
            float width2 = this.image.getWidth() * max;
            float height2 = this.image.getHeight() * max;
            canvas.drawBitmap(this.image, null, new RectF((rectF.width() - width2) / 2.0f, 0.0f, (rectF.width() + width2) / 2.0f, height2), this.bitmapPaint);
        }
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        // onDraw relies on the clip path and shadow bounds, so both are rebuilt on every size
        // change.
        this.bounds.set(0.0f, 0.0f, i, i2);
        this.clipPath.reset();
        float floatDpToPx = SplitScreenUtils.floatDpToPx(getContext(), 34.0f);
        this.clipPath.addRoundRect(this.bounds, floatDpToPx, floatDpToPx, Path.Direction.CW);
        this.shadow.setBounds(0, 0, i, i2);
    }
}
