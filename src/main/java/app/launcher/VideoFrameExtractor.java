package app.launcher;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Static helper that decodes a single video frame at the requested
 * dimensions.
 */
public abstract class VideoFrameExtractor {
    public static Bitmap extractFrame(MediaMetadataRetriever retriever, int width, int height) {
        // The caller must have set the retriever's data source. A null result is returned as is.
        return retriever.getScaledFrameAtTime(-1L, 2, width, height);
    }
}
