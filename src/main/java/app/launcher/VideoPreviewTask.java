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

    public VideoPreviewTask(SettingsActivity activity, String str, int i, String str2, int i2) {
        this.activity = activity;
        this.path = str;
        this.frameSize = i;
        this.uriString = str2;
        this.mode = i2;
    }

    @Override
    public final void run() {
        SettingsActivity activity = this.activity;
        String str = this.path;
        int i = this.frameSize;
        Bitmap bitmap = null;
        if (str != null) {
            Uri uri = Uri.parse(str);
            int i2 = VideoTextureView.INIT_STATE;
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(activity, uri);
                // On API 27 and above, frameSize is used as both the width and the height of the
                // frame; older versions take getFrameAtTime's default frame.
                Bitmap frameAtTime = Build.VERSION.SDK_INT >= 27 ? VideoFrameExtractor.extractFrame(mediaMetadataRetriever, i, i) : mediaMetadataRetriever.getFrameAtTime();
                try {
                    // The retriever is released on every path; a failed release is only logged and
                    // the frame is kept.
                    mediaMetadataRetriever.release();
                    bitmap = frameAtTime;
                } catch (IOException e) {
                    Log.w("GeeLauncher", "Cannot release video preview", e);
                    bitmap = frameAtTime;
                }
            } catch (RuntimeException unused) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e2) {
                    Log.w("GeeLauncher", "Cannot release video preview", e2);
                }
            } catch (Throwable th) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e3) {
                    Log.w("GeeLauncher", "Cannot release video preview", e3);
                }
                // Any other Throwable is rethrown after release, so no UI callback is posted.
                throw th;
            }
        } else {
            String str2 = this.uriString;
            if (str2 != null) {
                bitmap = HomeActivity.decodeSampledBitmap(activity, Uri.parse(str2), i);
            }
        }
        // bitmap is null when both sources are null or extraction failed; path is passed along
        // with it.
        activity.runOnUiThread(new ActionRunnable2(activity, this.mode, bitmap, str, 3));
    }
}
