/*
 * Plays a video on a TextureView that starts hidden. Surface callbacks drive the lifecycle:
 * availability calls startPlayback, a size change reapplies scaling from the stored video size,
 * and destruction releases the player and surface. startPlayback hands the URI and a snapshot of
 * generation to an AsyncJob on the shared executor. stop() sets stopped, which blocks every later
 * start, then hides the view and runs onStop.
 */
package app.launcher;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.concurrent.ExecutorService;

public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    // видеофон на TextureView: MediaPlayer готовится в фоновом потоке, кадр масштабируется по принципу "cover"

    public final ExecutorService executor;
    public final HomeActionTask onReady, onStop;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean enabled, preparing, stopped;
    public MediaPlayer player;
    public Surface surface;
    public String dataSource;
    public int generation, videoWidth, videoHeight;
    public boolean loadFailed, renderingStarted;

    public VideoTextureView(HomeActivity a, ExecutorService executor, HomeActionTask onReady, HomeActionTask onStop) {
        super(a);
        this.executor = executor;
        this.onReady = onReady;
        this.onStop = onStop;
        setSurfaceTextureListener(this);
        setVisibility(GONE);
    }

    /**
     * Stores the size even when it cannot apply it yet, so a later surface size change reapplies
     * it. Example: view 1920x720, video 1280x720: scale = max(1.5, 1.0) = 1.5, so the matrix
     * scales x by 1.0 and y by 1.5 about the centre, cropping the top and bottom.
     */
    public void setVideoSize(int w, int h) { // центрирование кадра по формуле "cover" (заполнить, сохранив пропорции) плюс смещение в центре
        videoWidth = w;
        videoHeight = h;
        if (w == 0 || h == 0 || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.max((float) getWidth() / w, (float) getHeight() / h);
        Matrix m = new Matrix();
        m.setScale(w * scale / getWidth(), h * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(m);
    }

    public void startPlayback() {
        // The preparing check keeps a second job from starting while one is pending; this class
        // never clears stopped.
        if (!enabled || !isAvailable() || dataSource == null || player != null || preparing || stopped) return;
        preparing = true; // подготовка плеера уходит в фоновый поток
        int myGeneration = generation;
        Uri uri = Uri.parse(dataSource);
        executor.execute(new AsyncJob(this, uri, myGeneration, 5));
    }

    public void release() { // освобождение MediaPlayer и Surface; новый generation отсекает устаревшие фоновые подготовки
        generation++;
        preparing = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public void stop() {
        stopped = true;
        release();
        setVisibility(GONE);
        onStop.run();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        startPlayback();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning true lets the TextureView release the SurfaceTexture itself; playback can
        // restart on the next availability unless stop() was called.
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }
}
