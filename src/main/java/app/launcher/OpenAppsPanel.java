package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.MediaAccessService;
import rikka.shizuku.Shizuku;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Overlay window listing open apps. It needs Shizuku, is added through WindowManager, and is
 * removed after a fade.
 */
public final class OpenAppsPanel {
    public LinearLayout appsContainer;
    public volatile String pendingPackage;
    public BackKeyLayout panelView;
    /**
     * -1 and null mean no pending selection. They are volatile because worker threads share them.
     */
    public volatile int pendingIndex = -1;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap taskPackages = new HashMap();
    public final WindowManager windowManager;
    public boolean visible;
    public TextView emptyView;
    public final GeeStatusBar statusBar;

    public OpenAppsPanel(GeeStatusBar statusBar) {
        this.statusBar = statusBar;
        this.windowManager = statusBar.getSystemService(WindowManager.class);
    }

    /**
     * Splits the comma-separated "switcher_hidden" preference. Empty pieces from leading, trailing
     * or doubled commas are dropped. If the key is unset, "com.example.gnssshare" alone is hidden.
     */
    public static ArrayList<String> switchHidden(SharedPreferences prefs) {
        ArrayList<String> hidden = new ArrayList<>();
        for (String packageName : prefs.getString("switcher_hidden", "com.example.gnssshare").split(",")) {
            if (!packageName.isEmpty()) {
                hidden.add(packageName);
            }
        }
        return hidden;
    }

    public final int getPanelHeight() {
        // 55% of display height. Example: 2000 px gives 1100.
        return Math.round(this.statusBar.getResources().getDisplayMetrics().heightPixels * 0.55f);
    }

    public final void dismiss() {
        // fadeOut clears visible, so repeated calls start at most one worker. The pending values
        // are snapshotted before the thread starts.
        if (this.visible) {
            fadeOut();
            new Thread(new AsyncJob(this, this.pendingIndex, this.pendingPackage, 0)).start();
        }
    }

    public final void fadeOut() {
        this.visible = false;
        BackKeyLayout panelView = this.panelView;
        panelView.animate().alpha(0.0f).setDuration(240).withEndAction(new DispatchRunnable(this, panelView, 4)).start();
    }

    public final void show() {
        if (!this.visible) {
            // Without Shizuku access, it requests permission, shows a toast and returns without
            // opening the panel. Any RuntimeException from the request, including the wrapped
            // RemoteException, is swallowed.
            if (!SplitScreenUtils.isShizukuGranted()) {
                try {
                    if (Shizuku.pingBinder() && Shizuku.checkSelfPermission() != 0) {
                        Shizuku.requestPermission(7);
                    }
                } catch (RuntimeException unused) {
                }
                Toast.makeText(this.statusBar, "Открытые приложения показываются через Shizuku: запустите его", Toast.LENGTH_LONG).show();
                return;
            }
            this.visible = true;
            // Every opening starts with no pending selection.
            this.pendingIndex = -1;
            this.pendingPackage = null;
            this.panelView = new BackKeyLayout(this, statusBar, 0);
            this.panelView.setFocusableInTouchMode(true);
            this.panelView.setBackground(new BlurredBackdropDrawable());
            int scaledTouchSlop = ViewConfiguration.get(statusBar).getScaledTouchSlop();
            this.panelView.setOnTouchListener(new TapListener(this, new float[2], scaledTouchSlop));
            // Side margins are 5% of display width. Example: 1080 px gives 54.
            int sideMargin = Math.round(statusBar.getResources().getDisplayMetrics().widthPixels * 0.05f);
            LinearLayout header = new LinearLayout(statusBar);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(SplitScreenUtils.createTextView(statusBar, "Открытые приложения", 34.0f, SplitScreenUtils.idleTextColor, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView closeAllButton = SplitScreenUtils.createActionLabel(statusBar, "Закрыть все", 20.0f, new HomeTask(this, 4));
            closeAllButton.setPadding(SplitScreenUtils.floatDpToPx(statusBar, 24.0f), 0, SplitScreenUtils.floatDpToPx(statusBar, 24.0f), 0);
            header.addView(closeAllButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SplitScreenUtils.floatDpToPx(statusBar, 60.0f)));
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // The header top is 28dp plus a fixed 96 px.
            headerParams.setMargins(sideMargin, SplitScreenUtils.floatDpToPx(statusBar, 28.0f) + 96, sideMargin, 0);
            this.panelView.addView(header, headerParams);
            HorizontalSwipeScrollView scroller = new HorizontalSwipeScrollView(statusBar);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroller.setClipChildren(false);
            scroller.setClipToPadding(false);
            scroller.setPadding(sideMargin, 0, sideMargin, 0);
            this.appsContainer = new LinearLayout(statusBar);
            this.appsContainer.setGravity(Gravity.CENTER_VERTICAL);
            this.appsContainer.setClipChildren(false);
            scroller.addView(this.appsContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The scroller is the panel height plus 120dp tall, centered, beneath the
            // header so that the header's controls take their own taps.
            this.panelView.addView(scroller, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPanelHeight() + SplitScreenUtils.floatDpToPx(statusBar, 120.0f), Gravity.CENTER));
            this.emptyView = SplitScreenUtils.createTextView(statusBar, "Открытых приложений нет", 24.0f, SplitScreenUtils.accentColor, false);
            this.emptyView.setVisibility(View.GONE);
            this.panelView.addView(this.emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            this.panelView.requestFocus();
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            windowParams.gravity = Gravity.TOP;
            int height = this.statusBar.getResources().getDisplayMetrics().heightPixels;
            // Leave room for the bar when it is enabled.
            if (StatusBarController.isBarEnabled(this.statusBar.getSharedPreferences("home", Context.MODE_PRIVATE))) {
                // A fixed 150 px, not scaled by density.
                height -= 150;
            }
            windowParams.height = height;
            this.windowManager.addView(this.panelView, windowParams);
            this.panelView.setAlpha(0.0f);
            this.panelView.animate().alpha(1.0f).setDuration(240).start();
            // Cards start 120dp low and slide up over 320 ms while the window fades in over 240
            // ms.
            this.appsContainer.setTranslationY(SplitScreenUtils.floatDpToPx(this.statusBar, 120.0f));
            this.appsContainer.animate().translationY(0.0f).setDuration(320).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            // The list is filled off the main thread.
            new Thread(new HomeTask(this, 3)).start();
        }
    }

    /**
     * True only when the package owns a media session with active playback. If session access is
     * denied, the SecurityException is swallowed and the result is false.
     */
    public final boolean isAppRunning(String packageName) {
        try {
            for (MediaController controller : statusBar.getSystemService(MediaSessionManager.class).getActiveSessions(new ComponentName(statusBar, MediaAccessService.class))) {
                if (controller.getPackageName().equals(packageName) && MediaSessionTracker.isPlaybackActive(controller.getPlaybackState())) {
                    return true;
                }
            }
        } catch (SecurityException unused) {
        }
        return false;
    }

    public final boolean isSwitchable(String packageName) {
        // Null, this app's own package and hidden packages are never switchable.
        return !(packageName == null || packageName.equals(statusBar.getPackageName()) || switchHidden(statusBar.getSharedPreferences("home", Context.MODE_PRIVATE)).contains(packageName));
    }
}
