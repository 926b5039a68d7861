/*
 * Renders one widget's preview, or its icon when there is no preview, into a bitmap no larger than
 * twice dp(150) on either side. It then hands the bitmap to the adapter through runOnUiThread. A
 * null bitmap is delivered when neither drawable loads.
 */
package app.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.List;

/**
 * Loads a single widget's preview bitmap off the main thread, then
 * hands the result back on the main thread.
 */
public final class WidgetPreviewLoader implements Runnable {

    public final HomeActivity activity;
    public final List widgets;
    public final int position;
    public final int size;
    public final Bitmap[] results;
    public final LauncherWidgetAdapter callback;

    /** Holds the per-widget preview state used by {@link LauncherWidgetAdapter}. */
    public WidgetPreviewLoader(HomeActivity activity, List widgets, int position, int size, Bitmap[] results, LauncherWidgetAdapter callback) {
        this.activity = activity;
        this.widgets = widgets;
        this.position = position;
        this.size = size;
        this.results = results;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppWidgetProviderInfo info = (AppWidgetProviderInfo) widgets.get(position);
        int requestedSize = this.size;
        Drawable drawable = info.loadPreviewImage(activity, requestedSize);
        if (drawable == null) {
            drawable = info.loadIcon(activity, requestedSize);
        }
        Bitmap bitmap = null;
        if (drawable != null) {
            int maxPreviewSize = activity.dp(150) * 2;
            int width;
            // A drawable without an intrinsic size reports a non-positive value and is drawn at
            // the full box size instead.
            if (drawable.getIntrinsicWidth() > 0) {
                width = drawable.getIntrinsicWidth();
            } else {
                width = maxPreviewSize;
            }
            int intrinsicHeight;
            if (drawable.getIntrinsicHeight() > 0) {
                intrinsicHeight = drawable.getIntrinsicHeight();
            } else {
                intrinsicHeight = maxPreviewSize;
            }
            // Scales down to fit the box but never up. With a 300 px box, a 600 x 300 preview gets
            // scale 0.5 and becomes 300 x 150, while a 100 x 50 one keeps its size.
            float scale = Math.min(1.0f, (float) maxPreviewSize / Math.max(width, intrinsicHeight));
            // Each side is at least 1 px, because createBitmap rejects zero dimensions.
            bitmap = Bitmap.createBitmap(Math.max(1, Math.round(((float) width) * scale)), Math.max(1, Math.round(((float) intrinsicHeight) * scale)), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        // The result goes back with the position and results array through ActionRunnable2 type 1,
        // run on the UI thread.
        activity.runOnUiThread(new ActionRunnable2(this.results, position, bitmap, this.callback, 1));
    }
}
