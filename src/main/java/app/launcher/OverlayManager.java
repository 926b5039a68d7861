/*
 * Keeps static state for system overlay windows drawn around a floating or split window: a mask, a
 * button menu, a divider handle and a split preview. showOverlays must run first, since it stores
 * the application context and WindowManager that the other methods use. hideOverlays removes the
 * views and clears their fields. scheduleAutoHide restarts the menu's pending task, and
 * commitSplitRatio turns the handle position back into a saved ratio through ratioForY.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

/** State and utilities for global split overlays and menus. */
public abstract class OverlayManager {

    public static WindowManager windowManager;
    public static Context appContext;

    public static RoundedMaskView mask;
    public static SplitHandleLayout menuPanel;
    public static SplitHandleView splitHandle;
    public static SplitPreviewView splitBar;
    public static View dividerView;
    public static Rect lastBounds;

    /**
     * The task scheduleAutoHide last posted on menuPanel, kept so it can be removed before the
     * next one is posted.
     */
    public static SplitScreenTask pendingTask;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final SplitScreenPoller hideTask = new SplitScreenPoller();
    public static final SplitScreenTask idleTask = new SplitScreenTask(13);
    public static boolean splitMode;

    public static void showOverlays(Context ctx, Rect[] rects) {
        appContext = ctx.getApplicationContext();
        // Without overlay permission nothing is shown and only appContext changes.
        if (!Settings.canDrawOverlays(appContext)) return;
        windowManager = appContext.getSystemService(WindowManager.class);
        // The mask is created once and reused, with only its shape refreshed. The menu is rebuilt
        // on every call so its buttons match splitMode.
        if (mask == null) {
            mask = new RoundedMaskView(appContext);
            windowManager.addView(mask, createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, true));
        }
        mask.setMask(rects, splitMode);
        Rect top = rects[0];
        removeOverlay(menuPanel);
        menuPanel = new SplitHandleLayout(appContext);
        if (splitMode) {
            menuPanel.addButton(R.drawable.ic_win_swap, "Поменять местами", new SplitScreenTask(3));
            menuPanel.addButton(R.drawable.ic_win_pip, "Верхнее — в окно над виджетами", new SplitScreenTask(6));
            menuPanel.addButton(R.drawable.ic_win_full, "Верхнее — на весь экран", new SplitScreenTask(7));
            menuPanel.addButton(R.drawable.ic_win_close, "Закрыть оба", new SplitScreenTask(8));
        } else {
            menuPanel.addButton(R.drawable.ic_win_full, "На весь экран", new SplitScreenTask(9));
            menuPanel.addButton(R.drawable.ic_win_split, "В сплит: выбрать второе приложение", new SplitScreenTask(10));
            menuPanel.addButton(R.drawable.ic_win_change, "Сменить приложение", new SplitScreenTask(11));
            menuPanel.addButton(R.drawable.ic_win_close, "Закрыть", new SplitScreenTask(12));
        }
        menuPanel.measure(0, 0);
        WindowManager.LayoutParams params = createLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                SplitScreenUtils.floatDpToPx(appContext, 64.0f), false);
        if (splitMode) {
            // The TOP|LEFT gravity from createLayoutParams makes x and y absolute offsets, placing
            // the menu 16 dp inside the top window's corner.
            params.x = top.left + SplitScreenUtils.floatDpToPx(appContext, 16.0f);
            params.y = top.top + SplitScreenUtils.floatDpToPx(appContext, 16.0f);
        } else {
            params.x = top.left + SplitScreenUtils.floatDpToPx(appContext, 16.0f);
            params.y = top.top + SplitScreenUtils.floatDpToPx(appContext, 16.0f);
        }
        windowManager.addView(menuPanel, params);
        // Any old handle is dropped first; a new handle is added only in split mode.
        if (splitHandle != null) { windowManager.removeView(splitHandle); splitHandle = null; }
        if (splitMode) {
            SplitHandleView handle = new SplitHandleView(appContext);
            Rect[] splitRects = SplitScreenUtils.computeSplitRects(appContext, appContext.getSharedPreferences("home", Context.MODE_PRIVATE).getFloat("split_ratio", 0.5f));
            WindowManager.LayoutParams handleParams = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    SplitScreenUtils.floatDpToPx(appContext, 34.0f), false);
            // Centers the handle 20 px below the top rect's bottom edge: with bottom 500 and a 68
            // px handle, y = (40 - 68) / 2 + 500 = 486. commitSplitRatio reverses this offset.
            handleParams.y = (40 - SplitScreenUtils.floatDpToPx(appContext, 34.0f)) / 2 + splitRects[0].bottom;
            splitHandle = handle;
            windowManager.addView(handle, handleParams);
        }
        lastBounds = new Rect(top);
        scheduleAutoHide();
        HomeActivity homeActivity = HomeActivity.instance;
        if (homeActivity != null) homeActivity.widgetBoard.post(new HomeActionTask(homeActivity, 8));
        // Removed before posting, so repeated calls keep a single pending hideTask, due 2 s after
        // the last call.
        mainHandler.removeCallbacks(hideTask);
        mainHandler.postDelayed(hideTask, 2000L);
    }

    public static void hideOverlays() {
        if (dividerView != null) {
            // The view may already be detached.
            try { windowManager.removeView(dividerView); }
            catch (RuntimeException e) {}
            dividerView = null;
        }
        // Cancelled first so a pending hideTask cannot run after the overlays are gone.
        mainHandler.removeCallbacks(hideTask);
        // windowManager is still null if showOverlays never got past the permission check. The
        // fields are cleared either way, so the next showOverlays builds a fresh mask.
        if (windowManager != null) {
            removeOverlay(mask);
            removeOverlay(menuPanel);
            removeOverlay(splitHandle);
            removeOverlay(splitBar);
        }
        mask = null;
        menuPanel = null;
        splitHandle = null;
        splitBar = null;
        HomeActivity homeActivity = HomeActivity.instance;
        if (homeActivity != null) homeActivity.widgetBoard.post(new HomeActionTask(homeActivity, 8));
    }

    public static void removeOverlay(View v) {
        // The view may already be detached.
        if (v != null) {
            try { windowManager.removeView(v); }
            catch (RuntimeException e) {}
        }
    }

    public static WindowManager.LayoutParams createLayoutParams(int w, int h, boolean focusable) {
        // 792 adds FLAG_NOT_TOUCHABLE to the flags of 776.
        int flags = focusable ? 792 : 776;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, android.graphics.PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    public static void scheduleAutoHide() {
        if (menuPanel == null) return;
        // Removes the previous task and any running animation and restores full opacity, then
        // posts task 14 for 10 s later, so each call restarts the countdown.
        menuPanel.removeCallbacks(pendingTask != null ? pendingTask : idleTask);
        menuPanel.animate().cancel();
        menuPanel.setAlpha(1f);
        pendingTask = new SplitScreenTask(14);
        menuPanel.postDelayed(pendingTask, 10_000L);
    }

    public static void showSplitPreview() {
        // Only one preview exists at a time. showOverlays must already have set windowManager and
        // added menuPanel, since the menu is removed and re-added below.
        if (splitBar != null) return;
        SplitPreviewView preview = splitBar = new SplitPreviewView(appContext);
        preview.setCellRects(SplitScreenUtils.computeSplitRects(appContext,
                SplitScreenUtils.getSplitRatio(appContext.getSharedPreferences("home", Context.MODE_PRIVATE))));
        windowManager.addView(splitBar, createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true));
        // Re-add the menu so it stays above the preview.
        windowManager.removeView(menuPanel);
        windowManager.addView(menuPanel, menuPanel.getLayoutParams());
    }

    public static void commitSplitRatio() {
        View handle = splitHandle;
        if (handle == null) return;
        int y = ((WindowManager.LayoutParams) handle.getLayoutParams()).y;
        // Undoes the offset used when the handle was placed: with y = 486 and a 68 px handle, 34 +
        // 486 - 20 = 500, the top rect's bottom edge.
        float ratio = ratioForY(SplitScreenUtils.floatDpToPx(appContext, 34.0f) / 2 + y - 20);
        appContext.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putFloat("split_ratio", ratio).apply();
        // The ratio is saved before restoreSplit runs.
        SplitScreenUtils.restoreSplit(appContext);
        mainHandler.postDelayed(new SplitScreenTask(5), 700L);
    }

    public static void hideSplitPreview() {
        View preview = splitBar;
        if (preview == null) return;
        // Cleared before the 200 ms fade so showSplitPreview can add a new preview at once; the
        // fading view is handed to the end action.
        splitBar = null;
        preview.animate().alpha(0f).setDuration(200L).withEndAction(new DispatchRunnable2(13, preview)).start();
    }

    /** Maps a divider y position to the top window's share of the split area, clamped to 0.3..0.7. */
    public static float ratioForY(int y) {
        // Ratios 0 and 1 give the ends of the range: the top of the empty top window and the
        // bottom of the full one. With those at 100 and 700, y = 400 gives 300 / 600 = 0.5, while
        // y = 150 gives 0.083, which becomes 0.3.
        Rect emptyTop = SplitScreenUtils.computeSplitRects(appContext, 0.0f)[0];
        Rect fullTop = SplitScreenUtils.computeSplitRects(appContext, 1.0f)[0];
        int top = emptyTop.top;
        return Math.max(0.3f, Math.min(0.7f, (float) (y - top) / (fullTop.bottom - top)));
    }
}
