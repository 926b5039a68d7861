/*
 * Runnable that carries out one of five deferred actions chosen by kind, casting target, index,
 * value and extra differently in each case. Kind 0 applies a shade-panel theme choice. Kind 1
 * fills one bitmap slot for an adapter. Kinds 2 and 3 deliver a loaded wallpaper image to
 * HomeActivity or to a SettingsActivity preview. Any other kind decodes an image and posts it to
 * the UI thread. Kinds 2 and 3 compare index with a counter on the activity, so a result from an
 * older load is dropped.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;

import java.io.Serializable;

public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object value;
    public final Object extra;

    /**
     * Takes value as a Serializable placed before index. The second constructor fills the same
     * fields but takes index before value.
     */
    public ActionRunnable2(Object target, Serializable value, int index, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.index = index;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ShadePanel shadePanel = (ShadePanel) this.target;
                int i = this.index;
                int[] themes = (int[]) this.value;
                // themes and extra are parallel arrays read at the same index i, so they must be
                // the same length.
                int theme = themes[i];
                Context context = shadePanel.statusBar;
                context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putInt("gee_interface_theme", theme).apply();
                SplitScreenUtils.applyTheme(context);
                context.sendBroadcast(new Intent("com.geely.geelauncher.THEME_CHANGED").setPackage(context.getPackageName()));
                GeeStatusBar.restart(context);
                // Writes the extra entry at the same index to the car repository, after the theme
                // has been stored and broadcast.
                shadePanel.carRepository.setValue(538247424, Integer.MIN_VALUE, ((int[]) this.extra)[i]);
                shadePanel.hide();
                return;
            }
            case 1: {
                ((Bitmap[]) this.target)[this.index] = (Bitmap) this.value;
                ((LauncherWidgetAdapter) this.extra).notifyDataSetChanged();
                return;
            }
            case 2: {
                HomeActivity homeActivity = (HomeActivity) this.target;
                // Staleness check: if another wallpaper load has changed wallpaperResumeCount
                // since this one was queued, this result is ignored.
                if (!homeActivity.isDestroyed() && this.index == homeActivity.wallpaperResumeCount) {
                    Drawable drawable = homeActivity.wallpaperView.getDrawable();
                    homeActivity.applyWallpaper((Drawable) this.value);
                    // The old drawable moves to the overlay and the new image starts fully
                    // transparent. The 0 to 255 animation over 3000 ms spans the image alpha
                    // range.
                    homeActivity.wallpaperOverlay.setImageDrawable(drawable);
                    homeActivity.wallpaperView.setImageAlpha(0);
                    homeActivity.wallpaperAnimator = ValueAnimator.ofInt(0, 255).setDuration(3000L);
                    homeActivity.wallpaperAnimator.addUpdateListener(new ValueUpdateListener(1, homeActivity));
                    homeActivity.wallpaperAnimator.addListener(new HomeAnimatorListener(homeActivity));
                    homeActivity.wallpaperAnimator.start();
                    String wallpaperUri = (String) this.extra;
                    homeActivity.wallpaperUri = wallpaperUri;
                    // The URI is recorded and saved only after the new image has been put on
                    // screen.
                    homeActivity.saveWallpaper(wallpaperUri);
                    return;
                }
                return;
            }
            case 3: {
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                // Same staleness check as kind 2, but against refreshCount.
                if (!settingsActivity.isDestroyed() && this.index == settingsActivity.refreshCount) {
                    Bitmap bitmap = (Bitmap) this.value;
                    if (bitmap != null) {
                        settingsActivity.wallpaperView.setImageBitmap(bitmap);
                    } else {
                        settingsActivity.wallpaperView.setImageResource(R.drawable.wallpaper_gee_aurora);
                    }
                    // A URI with no bitmap shows the video notice. A null URI with no bitmap only
                    // falls back to the built-in wallpaper.
                    if (((String) this.extra) != null && bitmap == null) {
                        settingsActivity.wallpaperLabel.setText("Видео \u00b7 предпросмотр недоступен");
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                // Decoding runs on whichever thread runs this runnable, with index passed as the
                // third argument. Only the view update is handed to the UI thread.
                Bitmap decodeSampledBitmap = HomeActivity.decodeSampledBitmap(settingsActivity, Uri.parse((String) this.value), this.index);
                settingsActivity.runOnUiThread(new DispatchRunnable((ImageView) this.extra, decodeSampledBitmap, 19));
                return;
            }
        }
    }

    public ActionRunnable2(Object target, int index, Object value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.value = value;
        this.extra = extra;
    }
}
