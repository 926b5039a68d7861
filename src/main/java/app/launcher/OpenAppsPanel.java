package app.launcher;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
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
    public final HashMap iconCache = new HashMap();
    public final WindowManager windowManager;
    public boolean visible;
    public TextView emptyView;
    public final GeeStatusBar statusBar;

    public OpenAppsPanel(GeeStatusBar geeStatusBar) {
        this.statusBar = geeStatusBar;
        this.windowManager = geeStatusBar.getSystemService(WindowManager.class);
    }

    /**
     * Splits the comma-separated "switcher_hidden" preference. Empty pieces from leading, trailing
     * or doubled commas are dropped. If the key is unset, "com.example.gnssshare" alone is hidden.
     */
    public static ArrayList switchHidden(SharedPreferences sharedPreferences) {
        ArrayList arrayList = new ArrayList();
        for (String str : sharedPreferences.getString("switcher_hidden", "com.example.gnssshare").split(",")) {
            if (!str.isEmpty()) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    public final int getPanelHeight() {
        // 55% of display height. Example: 2000 px gives 1100.
        return Math.round(((float) this.statusBar.getResources().getDisplayMetrics().heightPixels) * 0.55f);
    }

    public final void dismiss() {
        // fadeOut clears visible, so repeated calls start at most one worker. The pending values
        // are snapshotted before the thread starts.
        if (this.visible) {
            fadeOut();
            int i = this.pendingIndex;
            String str = this.pendingPackage;
            Thread thread = new Thread(new AsyncJob(this, i, str, 0));
            thread.start();
        }
    }

    public final void fadeOut() {
        this.visible = false;
        BackKeyLayout panelView2 = this.panelView;
        panelView2.animate().alpha(0.0f).setDuration(240).withEndAction(new DispatchRunnable(this, panelView2, 4)).start();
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
                Toast.makeText(this.statusBar, "Открытые приложения показываются через Shizuku: запустите его", 1).show();
                return;
            }
            this.visible = true;
            // Every opening starts with no pending selection.
            this.pendingIndex = -1;
            this.pendingPackage = null;
            GeeStatusBar geeStatusBar = this.statusBar;
            BackKeyLayout panelView2 = new BackKeyLayout(this, geeStatusBar, 0);
            this.panelView = panelView2;
            panelView2.setFocusableInTouchMode(true);
            this.panelView.setBackground(new BlurredBackdropDrawable());
            int scaledTouchSlop = ViewConfiguration.get(geeStatusBar).getScaledTouchSlop();
            float[] fArr = new float[2];
            this.panelView.setOnTouchListener(new TapListener(this, fArr, scaledTouchSlop));
            // Side margins are 5% of display width. Example: 1080 px gives 54.
            int round = Math.round(((float) geeStatusBar.getResources().getDisplayMetrics().widthPixels) * 0.05f);
            LinearLayout linearLayout = new LinearLayout(geeStatusBar);
            linearLayout.setGravity(16);
            linearLayout.addView(SplitScreenUtils.createTextView(geeStatusBar, "Открытые приложения", 34.0f, SplitScreenUtils.idleTextColor, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView createActionLabel = SplitScreenUtils.createActionLabel(geeStatusBar, "Закрыть все", 20.0f, new HomeTask(this, 4));
            createActionLabel.setPadding(SplitScreenUtils.floatDpToPx(geeStatusBar, 24.0f), 0, SplitScreenUtils.floatDpToPx(geeStatusBar, 24.0f), 0);
            linearLayout.addView(createActionLabel, new LinearLayout.LayoutParams(-2, SplitScreenUtils.floatDpToPx(geeStatusBar, 60.0f)));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2, 48);
            // The header top is 28dp plus a fixed 96 px.
            layoutParams.setMargins(round, SplitScreenUtils.floatDpToPx(geeStatusBar, 28.0f) + 96, round, 0);
            this.panelView.addView(linearLayout, layoutParams);
            HorizontalSwipeScrollView horizontalSwipeScrollView = new HorizontalSwipeScrollView(geeStatusBar);
            horizontalSwipeScrollView.setHorizontalScrollBarEnabled(false);
            horizontalSwipeScrollView.setOverScrollMode(2);
            horizontalSwipeScrollView.setClipChildren(false);
            horizontalSwipeScrollView.setClipToPadding(false);
            horizontalSwipeScrollView.setPadding(round, 0, round, 0);
            LinearLayout linearLayout2 = new LinearLayout(geeStatusBar);
            this.appsContainer = linearLayout2;
            linearLayout2.setGravity(16);
            this.appsContainer.setClipChildren(false);
            horizontalSwipeScrollView.addView(this.appsContainer, new FrameLayout.LayoutParams(-2, -1));
            // The scroller is the panel height plus 120dp tall, centered (gravity 17), beneath the
            // header so that the header's controls take their own taps.
            this.panelView.addView(horizontalSwipeScrollView, 0, new FrameLayout.LayoutParams(-1, getPanelHeight() + SplitScreenUtils.floatDpToPx(geeStatusBar, 120.0f), 17));
            TextView createTextView = SplitScreenUtils.createTextView(geeStatusBar, "Открытых приложений нет", 24.0f, SplitScreenUtils.accentColor, false);
            this.emptyView = createTextView;
            createTextView.setVisibility(8);
            this.panelView.addView(this.emptyView, new FrameLayout.LayoutParams(-2, -2, 17));
            this.panelView.requestFocus();
            // 2038 is TYPE_APPLICATION_OVERLAY and -3 is TRANSLUCENT. The flags are
            // HARDWARE_ACCELERATED, LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS.
            WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams(-1, -1, 2038, 16777984, -3);
            layoutParams2.gravity = 48;
            int i = this.statusBar.getResources().getDisplayMetrics().heightPixels;
            // Leave room for the bar when it is enabled.
            if (StatusBarController.isBarEnabled(this.statusBar.getSharedPreferences("home", 0))) {
                // A fixed 150 px, not scaled by density.
                i -= 150;
            }
            layoutParams2.height = i;
            this.windowManager.addView(this.panelView, layoutParams2);
            this.panelView.setAlpha(0.0f);
            this.panelView.animate().alpha(1.0f).setDuration(240).start();
            // Cards start 120dp low and slide up over 320 ms while the window fades in over 240
            // ms.
            this.appsContainer.setTranslationY((float) SplitScreenUtils.floatDpToPx(this.statusBar, 120.0f));
            this.appsContainer.animate().translationY(0.0f).setDuration(320).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            // The list is filled off the main thread.
            new Thread(new HomeTask(this, 3)).start();
        }
    }

    /**
     * True only when the package owns a media session with active playback. If session access is
     * denied, the SecurityException is swallowed and the result is false.
     */
    public final boolean isAppRunning(String str) {
        GeeStatusBar geeStatusBar = this.statusBar;
        try {
            for (MediaController controller : geeStatusBar.getSystemService(MediaSessionManager.class).getActiveSessions(new ComponentName(geeStatusBar, MediaAccessService.class))) {
                if (controller.getPackageName().equals(str) && MediaSessionTracker.isPlaybackActive(controller.getPlaybackState())) {
                    return true;
                }
            }
        } catch (SecurityException unused) {
        }
        return false;
    }

    public final boolean isSwitchable(String str) {
        GeeStatusBar geeStatusBar = this.statusBar;
        // Null, this app's own package and hidden packages are never switchable.
        return (str == null || str.equals(geeStatusBar.getPackageName()) || switchHidden(geeStatusBar.getSharedPreferences("home", 0)).contains(str)) ? false : true;
    }
}
