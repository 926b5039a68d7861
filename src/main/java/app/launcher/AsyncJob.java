/*
 * Carries out one step of a wallpaper, video-wallpaper, open-apps or toast job, selected by mode.
 * Loading modes pass their result to the UI thread as a new runnable with the follow-up mode.
 * Wallpaper loading runs mode 1 and then mode 3, and video loading runs mode 5 and then the
 * default mode. The int value passes unchanged between the two steps and is compared there with a
 * counter on the activity or view, so a result that arrives after a newer request is dropped.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Background and UI-thread steps for tasks, wallpapers and video playback, chosen by mode. */
public final class AsyncJob implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    /**
     * value is a task id in mode 0 and a request counter in modes 1, 3, 5 and the default mode;
     * mode 4 shows it in the toast.
     */
    public final int value;

    public AsyncJob(KeyEvent.Callback callback, Object payload, int value, int mode) {
        this.mode = mode;
        this.target = callback;
        this.payload = payload;
        this.value = value;
    }

    public AsyncJob(Object target, int value, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                OpenAppsPanel panel = (OpenAppsPanel) target;
                // A negative task id ends the job without posting anything to the panel.
                if (value < 0) {
                    return;
                }
                List<ActivityManager.RunningTaskInfo> current = SplitScreenUtils.getRunningTasks();
                // An empty list gives -1, which cannot match a non-negative id; if the requested
                // task is already on top, nothing is done.
                int topTaskId = current.isEmpty() ? -1 : current.get(0).taskId;
                if (topTaskId == value) {
                    return;
                }
                boolean active = false;
                List<ActivityManager.RunningTaskInfo> all = SplitScreenUtils.getRunningTasks();
                for (ActivityManager.RunningTaskInfo task : all) {
                    active |= task.taskId == value;
                }
                String packageName = (String) payload;
                // The task is reopened only if it is still running, has a package name and is not
                // the status bar's own package; if openRecentTask returns false or any condition
                // fails, HomeTask mode 1 is posted on the panel's main handler.
                if (active && packageName != null
                        && !packageName.equals(panel.statusBar.getPackageName())
                        && SplitScreenUtils.openRecentTask(value)) {
                    return;
                }
                panel.mainHandler.post(new HomeTask(panel, 1));
                return;
            }
            case 1: {
                Activity activity = (HomeActivity) target;
                Uri resourceUri = (Uri) payload;
                Drawable wallpaper = HomeActivity.loadWallpaperDrawable(activity, resourceUri);
                activity.runOnUiThread(new AsyncJob(activity, value, wallpaper, 3));
                return;
            }
            case 2: {
                Activity activity = (HomeActivity) target;
                ArrayList<?> candidates = (ArrayList<?>) payload;
                int candidateCount = candidates.size();
                // Tries the candidates in list order and stops at the first that loads; if none
                // loads, nothing is posted to the UI thread.
                for (int i = 0; i < candidateCount; i = i + 1) {
                    Object next = candidates.get(i);
                    String resourceText = (String) next;
                    Drawable wallpaper = HomeActivity.loadWallpaperDrawable(activity, Uri.parse(resourceText));
                    if (wallpaper != null) {
                        activity.runOnUiThread(new ActionRunnable2(activity, this.value, wallpaper, resourceText, 2));
                        return;
                    }
                }
                return;
            }
            case 3: {
                HomeActivity activity = (HomeActivity) target;
                // value is the wallpaperChangeCount taken when the load was requested; if the
                // count has moved on, a newer request exists and this result is discarded.
                if (activity.isDestroyed() || value != activity.wallpaperChangeCount) {
                    return;
                }
                Drawable wallpaper = (Drawable) payload;
                activity.applyWallpaper(wallpaper);
                if (wallpaper == null) {
                    Toast.makeText(activity, "Не удалось загрузить фон", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            case 4: {
                HomeActivity settings = (HomeActivity) target;
                String label = ((AppEntry) payload).label;
                Toast.makeText(settings, label + ": выдано " + value, Toast.LENGTH_LONG).show();
                return;
            }
            case 5: {
                VideoTextureView videoView = (VideoTextureView) target;
                Uri uri = (Uri) payload;
                AssetFileDescriptor descriptor = null;
                try {
                    // The descriptor is opened here and the player is built later on the main
                    // handler; after an IO or permission error the descriptor stays null, and the
                    // next step marks the load as failed.
                    descriptor = videoView.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
                } catch (IOException | SecurityException error) {
                    Log.w("GeeLauncher", "Cannot open video wallpaper", error);
                }
                videoView.mainHandler.post(new AsyncJob(videoView, value, descriptor, 6));
                return;
            }
            default: {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) payload;
                VideoTextureView videoView = (VideoTextureView) target;
                try {
                    // A generation mismatch means the view began another load since this one;
                    // returning here still runs the finally block, so the descriptor is closed.
                    if (value != videoView.generation) {
                        return;
                    }
                    videoView.preparing = false;
                    if (descriptor == null) {
                        videoView.loadFailed = true;
                        videoView.stop();
                        return;
                    }
                    videoView.player = new MediaPlayer();
                    videoView.surface = new Surface(videoView.getSurfaceTexture());
                    videoView.player.setSurface(videoView.surface);
                    videoView.player.setOnPreparedListener(new VideoPreparedListener(videoView));
                    videoView.player.setOnVideoSizeChangedListener(new VideoSizeListener(videoView));
                    videoView.player.setOnInfoListener(new PlayerInfoListener(videoView));
                    videoView.player.setOnErrorListener(new VideoErrorListener(videoView));
                    // A negative declared length means the length is unknown, so the whole file is
                    // used; otherwise only the slice from the start offset is played.
                    if (descriptor.getDeclaredLength() < 0) {
                        videoView.player.setDataSource(descriptor.getFileDescriptor());
                    } else {
                        videoView.player.setDataSource(
                                descriptor.getFileDescriptor(),
                                descriptor.getStartOffset(),
                                descriptor.getDeclaredLength());
                    }
                    videoView.player.prepareAsync();
                } catch (IOException | RuntimeException error) {
                    Log.w("GeeLauncher", "Cannot prepare video wallpaper", error);
                    videoView.stop();
                } finally {
                    // MediaPlayer may have the descriptor closed once setDataSource returns, so it
                    // is closed on every path, including the stale and error returns.
                    if (descriptor != null) {
                        try {
                            descriptor.close();
                        } catch (IOException error) {
                            Log.w("GeeLauncher", "Cannot close video wallpaper descriptor", error);
                        }
                    }
                }
            }
        }
    }
}
