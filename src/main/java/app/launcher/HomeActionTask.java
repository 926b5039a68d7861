/*
 * Runs one of many home-screen jobs for a HomeActivity, chosen by the integer passed to the
 * constructor, so each instance is a single-purpose Runnable that callers post or execute. The
 * jobs read and write the activity's fields and its "home" preferences (wallpaper,
 * stock_home_redirect, window_area). They also share the static backdrop bitmaps in
 * SplitScreenUtils: action 7 builds them from the wallpaper, actions 14 and 7's guard clear them,
 * and the split views draw from them once the view tree is invalidated. Action 3 hands work to the
 * background executor, and action 5 posts its result back with runOnUiThread.
 */
package app.launcher;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.StockHomeRedirectService;

import java.util.List;

/** Runnable jobs for {@link HomeActivity}, selected by {@code action}. */
public final class HomeActionTask implements Runnable {
    public final int action;
    public final HomeActivity activity;

    public HomeActionTask(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The meaning of each job depends only on this number, so callers must pass the matching
        // value. Any value above 20 falls through to the window-area job in default.
        switch (action) {
            case 0 -> activity.homeHandled = true;
            case 1 -> {
                // While widgets are being edited, the page indicator stays visible.
                if (!activity.editingWidgets) {
                    activity.pageIndicator.setVisibility(View.GONE);
                }
            }
            case 2 -> activity.rebuildLayout();
            case 3 -> {
                // The slideshow is not restarted once the activity is destroyed, or when
                // slideshowDelay reports a non-zero value.
                if (activity.isDestroyed() || activity.slideshowDelay() != 0) {
                    return;
                }
                // Snapshot of wallpaperResumeCount at the time of the request, passed to
                // the slideshow AsyncJob with the rotated list.
                int token = activity.wallpaperResumeCount;
                // Rotate the playlist so it begins right after the wallpaper we
                // were showing — resume picks up where we left off, and a
                // first-ever launch (no stored wallpaper) still starts on the
                // first image.
                List<String> order = HomeActivity.loadSlideshowImages(activity);
                // Worked example: with images [a, b, c, d] and b stored, indexOf gives 1 and the
                // list rotates by -2 to [c, d, a, b]. With d stored, it rotates by -4, which
                // leaves [a, b, c, d]. With no match, indexOf gives -1, so the rotation is 0.
                java.util.Collections.rotate(order,
                        -(order.indexOf(activity.getSharedPreferences("home", Context.MODE_PRIVATE).getString("wallpaper", null)) + 1));
                // The rotated list and the resume token go to AsyncJob mode 2 on the background
                // executor, so the slideshow's work stays off this thread.
                activity.backgroundExecutor.execute(
                        new AsyncJob(activity, order, token, 2));
            }
            case 4 -> HomeActivity.cancelLongPress(activity);
            case 5 -> {
                // The query runs on the current thread, and only the resulting list is handed to
                // the UI thread through DispatchRunnable mode 9.
                List<AppEntry> apps = HomeActivity.queryLaunchableApps(activity);
                activity.runOnUiThread(new DispatchRunnable(activity, apps, 9));
            }
            case 6 -> ClimatePanel.openStockClimate(activity);
            case 7 -> {
                // getRealMetrics reports the full display size, including system bars, so the
                // backdrops cover the whole screen.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager()
                        .getDefaultDisplay()
                        .getRealMetrics(metrics);

                Drawable bg = activity.wallpaperView.getDrawable();
                int width = metrics.widthPixels, height = metrics.heightPixels;
                // Without a wallpaper drawable or usable sizes, both backdrops are cleared. This
                // also keeps the intrinsic width out of the scale divisions below. The views then
                // fall back to a solid colour.
                if (bg == null
                        || width <= 0
                        || height <= 0
                        || bg.getIntrinsicWidth() <= 0) {
                    SplitScreenUtils.iconBitmap = null;
                    SplitScreenUtils.backgroundBitmap = null;
                } else {
                    // The sharp backdrop is built at half the screen size. Math.max(1, …) keeps
                    // createBitmap from receiving a zero dimension on a one-pixel-wide screen.
                    int halfWidth = Math.max(1, width / 2),
                            halfHeight = Math.max(1, height / 2);
                    android.graphics.Bitmap backdrop =
                            android.graphics.Bitmap.createBitmap(
                                    halfWidth, halfHeight,
                                    android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas =
                            new android.graphics.Canvas(backdrop);
                    // Center-crop scale: for a 1920x720 screen (half size 960x360) and a 1920x1080
                    // wallpaper, max(0.5, 0.333) is 0.5. The wallpaper draws at 960x540 with top
                    // at (360-540)/2 = -90, so it fills the bitmap and the overflow is cut equally
                    // top and bottom.
                    float scale =
                            Math.max(
                                    (float) halfWidth / bg.getIntrinsicWidth(),
                                    (float) halfHeight / bg.getIntrinsicHeight());
                    int drawWidth = Math.round(bg.getIntrinsicWidth() * scale),
                            drawHeight = Math.round(bg.getIntrinsicHeight() * scale);
                    // The drawable's bounds are saved and restored around the draw, because the
                    // same drawable is shown by wallpaperView.
                    android.graphics.Rect oldBounds =
                            new android.graphics.Rect(bg.getBounds());
                    int left = (halfWidth - drawWidth) / 2,
                            top = (halfHeight - drawHeight) / 2;
                    bg.setBounds(left, top, left + drawWidth, top + drawHeight);
                    bg.draw(canvas);
                    bg.setBounds(oldBounds);
                    SplitScreenUtils.backgroundBitmap = backdrop;

                    // The blurred backdrop starts from an eighth-size copy, for example 240x90 on
                    // a 1920x720 screen. Blurring a small bitmap keeps the pixel loops short.
                    int blurWidth = Math.max(1, width / 8),
                            blurHeight = Math.max(1, height / 8);
                    android.graphics.Bitmap iconSource =
                            android.graphics.Bitmap.createBitmap(
                                    blurWidth, blurHeight,
                                    android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas iconCanvas =
                            new android.graphics.Canvas(iconSource);
                    float iconScale =
                            Math.max(
                                    (float) blurWidth / bg.getIntrinsicWidth(),
                                    (float) blurHeight / bg.getIntrinsicHeight());
                    int iconWidth = Math.round(bg.getIntrinsicWidth() * iconScale),
                            iconHeight = Math.round(bg.getIntrinsicHeight() * iconScale);
                    android.graphics.Rect iconOldBounds =
                            new android.graphics.Rect(bg.getBounds());
                    int iconLeft = (blurWidth - iconWidth) / 2,
                            iconTop = (blurHeight - iconHeight) / 2;
                    bg.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
                    bg.draw(iconCanvas);
                    bg.setBounds(iconOldBounds);
                    int[] pixels = new int[blurWidth * blurHeight];
                    iconSource.getPixels(pixels, 0, blurWidth, 0, 0, blurWidth, blurHeight);
                    // The pixel array is blurred in place by three rounds of boxBlur, each called
                    // with true and then with false, before being written back into the bitmap.
                    for (int pass = 0; pass < 3; pass++) {
                        SplitScreenUtils.boxBlur(pixels, blurWidth, blurHeight, true);
                        SplitScreenUtils.boxBlur(pixels, blurWidth, blurHeight, false);
                    }
                    iconSource.setPixels(pixels, 0, blurWidth, 0, 0, blurWidth, blurHeight);
                    // The blurred bitmap is redrawn through a colour matrix with 1.5 saturation
                    // into a new bitmap. The unsaturated source is then recycled, since only the
                    // saturated copy is kept.
                    android.graphics.Bitmap saturated =
                            android.graphics.Bitmap.createBitmap(
                                    blurWidth, blurHeight,
                                    android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.ColorMatrix matrix =
                            new android.graphics.ColorMatrix();
                    matrix.setSaturation(1.5f);
                    android.graphics.Paint boost =
                            new android.graphics.Paint(
                                    android.graphics.Paint.FILTER_BITMAP_FLAG);
                    boost.setColorFilter(
                            new android.graphics.ColorMatrixColorFilter(matrix));
                    new android.graphics.Canvas(saturated).drawBitmap(iconSource, 0f, 0f, boost);
                    iconSource.recycle();
                    SplitScreenUtils.iconBitmap = saturated;
                    // These record the screen size that the current backdrops were built for.
                    SplitScreenUtils.bitmapWidth = width;
                    SplitScreenUtils.bitmapHeight = height;
                }
                // Invalidating the whole decor view makes every view that reads the static bitmaps
                // redraw with the new values.
                HomeActivity.invalidateTree(activity.getWindow().getDecorView());
            }
            case 8 -> activity.fadeWidgetsUnderStatusBar();
            case 9 -> SplitScreenUtils.bringWindowToFront(activity.getApplicationContext());
            case 10 -> {
                // The stock-home redirect runs only within the first two minutes of uptime,
                // because elapsedRealtime counts from boot. It also needs the preference to be on
                // and the redirect service to be enabled.
                if (activity.isDestroyed()
                        || SystemClock.elapsedRealtime() > 2 * 60 * 1000L
                        || !activity.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("stock_home_redirect", false)
                        || !StockHomeRedirectService.isEnabled(activity)) {
                    return;
                }
                try {
                    // The stock launcher activity opens as a new task on display id 2.
                    // stockHomeOpened is set only when startActivity returns; a missing activity
                    // or a denied launch is only logged.
                    activity.startActivity(
                            new Intent(Intent.ACTION_MAIN)
                                    .setClassName(
                                            "com.android.launcher3",
                                            "com.android.launcher3.Launcher")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            ActivityOptions.makeBasic().setLaunchDisplayId(2).toBundle());
                    activity.stockHomeOpened = true;
                } catch (
                ActivityNotFoundException | SecurityException e) {
                    Log.w("GeeLauncher",
                            "Cannot open Launcher3 under the boot logo", e);
                }
            }
            case 11 -> activity.bindPowerServiceIfNeeded();
            case 12 -> SplitScreenUtils.bringWindowToFront(activity.getApplicationContext());
            case 13 -> activity.bindPendingWidget();
            case 14 -> {
                // The wallpaper image and both derived backdrops are dropped together, so the
                // split views do not keep drawing a stale backdrop.
                activity.wallpaperView.setImageDrawable(null);
                SplitScreenUtils.iconBitmap = null;
                SplitScreenUtils.backgroundBitmap = null;
            }
            case 15 -> {
                // The bundled wallpaper is restored and a long toast asks the user to pick a
                // different file.
                activity.wallpaperView.setImageResource(R.drawable.wallpaper_gee_aurora);
                android.widget.Toast.makeText(
                                activity,
                                "Не удалось воспроизвести видео. "
                                        + "Выберите другой файл.",
                                android.widget.Toast.LENGTH_LONG)
                        .show();
            }
            case 16 -> {
                // Snaps the dock to the nearest page: with pageWidth 800 and scrollX 1300,
                // 1300/800 = 1.625 rounds to 2, so it scrolls to 1600. Math.max(1, …) avoids
                // division by zero before layout sets pageWidth.
                int width = Math.max(1, activity.dockScroll.pageWidth),
                        page = Math.round(
                                (float) activity.dockScroll
                                                .getScrollX()
                                        / width);
                activity.dockScroll.scrollTo(page * width, 0);
            }
            // Actions 17 and 18 open the app list in "new_window" and "new_split" mode.
            case 17 -> AllAppsActivity.start(activity, "new_window");
            case 18 -> AllAppsActivity.start(activity, "new_split");
            case 19 -> SplitScreenUtils.clearAll(activity);
            case 20 -> activity.rebuildDock();
            default -> {
                // Store the free area above the widget board as the window area.
                View widget = HomeActivity.findWidgetView(activity.widgetBoard);
                int[] loc = new int[2];
                android.graphics.Rect area;
                if (widget != null && widget.isShown()) {
                    widget.getLocationOnScreen(loc);
                    // Worked example: on a 1920-px-wide screen with the widget's top at y 600, the
                    // stored area is "20 116 1900 580", from Rect.flattenToString (left top right
                    // bottom).
                    int pad = 20, top = 116, right =
                            activity.getResources()
                                    .getDisplayMetrics()
                                    .widthPixels
                                    - pad;
                    area = new android.graphics.Rect(pad, top, right, loc[1] - pad);
                } else {
                    // With no visible widget, an empty rect is stored, which flattens to "0 0 0
                    // 0".
                    area = new android.graphics.Rect();
                }
                activity.getSharedPreferences("home", Context.MODE_PRIVATE)
                        .edit()
                        .putString("window_area", area.flattenToString())
                        .apply();

                // The widget fade runs after the area is saved, the same as action 8.
                activity.fadeWidgetsUnderStatusBar();
            }
        }
    }
}
