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
        canvas.drawRect(bounds, this.backgroundPaint);
        // Software canvases cannot draw HARDWARE-config bitmaps, so those fall back to the
        // placeholder.
        if (this.image == null || (!canvas.isHardwareAccelerated() && this.image.getConfig() == Bitmap.Config.HARDWARE)) {
            if (this.placeholder != null) {
                int size = SplitScreenUtils.floatDpToPx(getContext(), 112.0f);
                // The placeholder is a 112dp square centered in the view.
                this.placeholder.setBounds((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
                this.placeholder.draw(canvas);
            }
        } else {
            // The larger ratio makes the image cover both sides. Example: bounds 300x200, image
            // 100x100 gives scale 3, drawn 300x300 from the top, so the bottom 100 px are clipped.
            float scale = Math.max(bounds.width() / this.image.getWidth(), bounds.height() / this.image.getHeight());
            float width = this.image.getWidth() * scale;
            float height = this.image.getHeight() * scale;
            canvas.drawBitmap(this.image, null, new RectF((bounds.width() - width) / 2.0f, 0.0f, (bounds.width() + width) / 2.0f, height), this.bitmapPaint);
        }
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // onDraw relies on the clip path and shadow bounds, so both are rebuilt on every size
        // change.
        this.bounds.set(0.0f, 0.0f, width, height);
        this.clipPath.reset();
        float radius = SplitScreenUtils.floatDpToPx(getContext(), 34.0f);
        this.clipPath.addRoundRect(this.bounds, radius, radius, Path.Direction.CW);
        this.shadow.setBounds(0, 0, width, height);
    }
}
