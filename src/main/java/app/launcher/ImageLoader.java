/*
 * Loads images for ImageViews off the UI thread, keeping decoded bitmaps in a shared in-memory
 * cache keyed by the URI string. load() clears the view, then shows a cache hit right away, or
 * tags the view and queues a CoverLoader on a two-thread pool. fetchBytes reads the full content
 * of an http(s) URL or a content-resolver URI into memory, closing the stream and connection on
 * every exit.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Async, in-memory-cached image loading. */
public abstract class ImageLoader {
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, so this holds up to 80 bitmaps
     * whatever their size.
     */
    public static final LruCache<String, Bitmap> cache = new LruCache<>(80);

    /** Shows the cached bitmap for {@code source}, or loads it into {@code view} in the background. */
    public static void load(ImageView view, Uri source, int maxWidthPx) {
        // The view is cleared first, so a recycled view never keeps showing the previous image
        // while the new one loads, and a null source leaves it empty.
        view.setImageDrawable(null);
        if (source == null) return;
        String key = source.toString();
        view.setTag(key);

        Bitmap hit = cache.get(key);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }

        Context context = view.getContext().getApplicationContext();
        // The application context is passed to the job rather than the activity's context.
        CoverLoader job = new CoverLoader(context, source, maxWidthPx, key, view);
        executor.execute(job);
    }

    public static byte[] fetchBytes(Context context, Uri source) throws IOException {
        String scheme = source.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection)
                    new URL(source.toString()).openConnection();
            // Connecting and reading are each limited to 8 seconds.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // An error status or a time-out throws here, before the try below can disconnect.
                connection.disconnect();
                throw e;
            }
        } else {
            in = context.getContentResolver().openInputStream(source);
            // openInputStream can return null; that is turned into an IOException so callers
            // handle a single failure type.
            if (in == null) throw new IOException("No stream");
        }
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Reads in 16 KB chunks until read returns -1 at end of stream (or 0).
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Runs after try-with-resources has closed the stream, so the HTTP connection is
            // released on success and on read errors.
            if (connection != null) connection.disconnect();
        }
    }
}
