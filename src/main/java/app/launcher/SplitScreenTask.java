/*
 * Runs one split-screen or overlay step chosen by an action code, mostly against static state in
 * OverlayManager and preferences read through SplitScreenUtils. Codes swap or restore the two
 * split panes, clear stored windows, open the app picker, or manage a touch-catching cover over
 * the last overlay bounds. The default code fades the menu panel and then chains into code 4,
 * which adds the cover once the fade ends.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.GestureFilterService;

public final class SplitScreenTask implements Runnable {
    public final int action;

    public SplitScreenTask(int action) {
        this.action = action;
    }

    /**
     * The service argument is not kept; this form always builds the code-0 timeout logger.
     */
    public SplitScreenTask(GestureFilterService gestureFilterService) {
        this.action = 0;
    }

    @Override
    public final void run() {
        View menuPanel;
        switch (this.action) {
            case 0:
                GestureFilterService.log("unregister did not finish within 2s");
                break;
            case 1:
                // Codes 1, 2 and 13 do nothing.
                break;
            case 2:
                break;
            case 3:
                Context context = OverlayManager.appContext;
                SharedPreferences homePrefs = SplitScreenUtils.getHomePrefs(context);
                // Both getString calls read the stored prefs, not the editor, so each sees the old
                // value and the keys really swap. The ratio is mirrored, so 0.6 becomes 0.4.
                homePrefs.edit().putString("split_top", homePrefs.getString("split_bottom", "")).putString("split_bottom", homePrefs.getString("split_top", "")).putFloat("split_ratio", 1.0f - SplitScreenUtils.getSplitRatio(homePrefs)).apply();
                SplitScreenUtils.restoreSplit(context);
                break;
            case 4:
                // Adds the cover only once. It is skipped while a cover exists or before any
                // bounds or window manager are recorded.
                if (OverlayManager.dividerView == null && OverlayManager.lastBounds != null && OverlayManager.windowManager != null) {
                    menuPanel = OverlayManager.menuPanel;
                    if (menuPanel != null) {
                        menuPanel.setAlpha(0.0f);
                    }
                    OverlayManager.dividerView = new View(OverlayManager.appContext);
                    // Alpha 1 of 255 keeps the cover nearly invisible over the area it blocks.
                    OverlayManager.dividerView.setBackgroundColor(0x01000000);
                    OverlayManager.dividerView.setOnTouchListener(new TouchInterceptListener(3));
                    // Sized and placed to cover lastBounds exactly.
                    WindowManager.LayoutParams coverParams = OverlayManager.createLayoutParams(OverlayManager.lastBounds.width(), OverlayManager.lastBounds.height(), false);
                    coverParams.x = OverlayManager.lastBounds.left;
                    coverParams.y = OverlayManager.lastBounds.top;
                    try {
                        OverlayManager.windowManager.addView(OverlayManager.dividerView, coverParams);
                    } catch (RuntimeException unused) {
                        // Cleared on failure so a later code-4 run can try again rather than
                        // finding a stale reference.
                        OverlayManager.dividerView = null;
                    }
                    break;
                }
                break;
            case 5:
                OverlayManager.hideSplitPreview();
                break;
            case 6:
                Context appContext = OverlayManager.appContext;
                ComponentName top = SplitScreenUtils.getStoredComponent(appContext, "split_top");
                ComponentName bottom = SplitScreenUtils.getStoredComponent(appContext, "split_bottom");
                // Needs a stored top app. The bottom one, if any, is closed first, then the top
                // one is reopened in a window.
                if (top != null) {
                    if (bottom != null) {
                        SplitScreenUtils.closeAndGoHome(appContext, bottom);
                    }
                    SplitScreenUtils.openInWindow(appContext, top, null);
                }
                break;
            case 7:
                SplitScreenUtils.clearAllExcept(OverlayManager.appContext, "split_top");
                break;
            case 8:
                SplitScreenUtils.clearAll(OverlayManager.appContext);
                break;
            case 9:
                SplitScreenUtils.clearAllExcept(OverlayManager.appContext, "window_app");
                break;
            case 10:
                AllAppsActivity.start(OverlayManager.appContext, "split");
                break;
            case 11:
                AllAppsActivity.start(OverlayManager.appContext, "window");
                break;
            // Does the same clear as code 8.
            case 12:
                SplitScreenUtils.clearAll(OverlayManager.appContext);
                break;
            case 13:
                break;
            default:
                menuPanel = OverlayManager.menuPanel;
                if (menuPanel != null) {
                    // Fades the panel over 450 ms, then a new code-4 task adds the cover. With no
                    // panel, nothing happens.
                    menuPanel.animate().alpha(0.0f).setDuration(450L).withEndAction(new SplitScreenTask(4)).start();
                    break;
                }
                break;
        }
    }
}
