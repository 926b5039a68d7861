package app.launcher;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;

import java.io.IOException;

/**
 * Builds a preview bitmap and hands it to the UI thread. path, a video, wins over uriString, which
 * is decoded as an image.
 */
public final class VideoPreviewTask implements Runnable {
    public final SettingsActivity activity;
    public final String path;
    public final int frameSize;
    public final String uriString;
    public final int mode;

    public VideoPreviewTask(SettingsActivity activity, String path, int frameSize, String uriString, int mode) {
        this.activity = activity;
        this.path = path;
        this.frameSize = frameSize;
        this.uriString = uriString;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        if (path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(activity, Uri.parse(path));
                // On API 27 and above, frameSize is used as both the width and the height of the
                // frame; older versions take getFrameAtTime's default frame.
                bitmap = Build.VERSION.SDK_INT >= 27 ? VideoFrameExtractor.extractFrame(retriever, frameSize, frameSize) : retriever.getFrameAtTime();
            } catch (RuntimeException ignored) {
                // No frame: the preview gets a null bitmap.
            } finally {
                // The retriever is released on every path; a failed release is only logged and
                // the frame is kept. Any other Throwable is rethrown after release, so no UI
                // callback is posted.
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.w("GeeLauncher", "Cannot release video preview", e);
                }
            }
        } else if (uriString != null) {
            bitmap = HomeActivity.decodeSampledBitmap(activity, Uri.parse(uriString), frameSize);
        }
        // bitmap is null when both sources are null or extraction failed; path is passed along
        // with it.
        activity.runOnUiThread(new ActionRunnable2(activity, this.mode, bitmap, path, 3));
    }
}
