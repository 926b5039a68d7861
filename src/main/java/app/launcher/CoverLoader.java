package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

/** Fetches and decodes one cover on ImageLoader's executor, caches it and hands it to the view. */
public final class CoverLoader implements Runnable {
    public final Context context;
    public final Uri source;
    public final int maxWidthPx;
    public final String key;
    public final ImageView view;

    public CoverLoader(Context context, Uri source, int maxWidthPx, String key, ImageView view) {
        this.context = context;
        this.source = source;
        this.maxWidthPx = maxWidthPx;
        this.key = key;
        this.view = view;
    }

    @Override
    public final void run() {
        try {
            byte[] bytes = ImageLoader.fetchBytes(context, source);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // The largest power of two that keeps the width at maxWidthPx or more; 0 means no limit.
            int sample = 1;
            while (maxWidthPx > 0 && options.outWidth / (sample * 2) >= maxWidthPx) sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                Log.w("GeeLauncher", "Cannot decode cover " + source);
                return;
            }
            ImageLoader.cache.put(key, bitmap);
            // MultiActionTask sets the bitmap only while the view still shows this key.
            view.post(new MultiActionTask(key, view, bitmap));
        } catch (IOException | RuntimeException e) {
            Log.w("GeeLauncher", "Cannot load cover " + source, e);
        }
    }
}
