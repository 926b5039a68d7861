package app.launcher;

import static app.launcher.SplitScreenUtils.createTextView;
import static app.launcher.SplitScreenUtils.floatDpToPx;
import static app.launcher.SplitScreenUtils.idleTextColor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.GeeStatusBar;

import java.util.ArrayList;

/**
 * Posted runnable: mode 0 fills the open-apps panel with task cards, any other mode closes the
 * given task ids.
 */
public final class TaskListUpdater implements Runnable {
    public final int mode;
    public final OpenAppsPanel panel;
    public final ArrayList tasks;
    public TaskListUpdater(OpenAppsPanel panel, ArrayList tasks, int mode) {
        this.mode = mode;
        this.panel = panel;
        this.tasks = tasks;
    }
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                OpenAppsPanel panel = this.panel;
                // The task list may arrive after the panel closed; then no cards are built.
                if (panel.visible) {
                    ArrayList tasks = this.tasks;
                    int size = tasks.size();
                    int i = 0;
                    while (i < size) {
                        ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) tasks.get(i);
                        i++;
                        ViewGroup viewGroup = panel.appsContainer;
                        ComponentName component = task.baseIntent.getComponent();
                        GeeStatusBar statusBar = panel.statusBar;
                        android.content.pm.PackageManager packageManager = statusBar.getPackageManager();
                        String packageName = component.getPackageName();
                        // Remembers the package per task id so the closing mode can find it after
                        // the task is gone.
                        panel.iconCache.put(task.taskId, packageName);
                        // The package name stands in as the label when the package cannot be
                        // found; the icon then stays empty.
                        String applicationLabel = packageName;
                        Drawable drawable = null;
                        try {
                            applicationLabel = String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(component.getPackageName(), 0)));
                            drawable = packageManager.getApplicationIcon(component.getPackageName());
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        int height = panel.getPanelHeight();
                        // Card width keeps the display aspect ratio at the panel height, e.g. a
                        // 1920×720 display with height 360 gives 960.
                        int cardWidth = Math.round(
                                (float) (statusBar.getResources().getDisplayMetrics().widthPixels * height) / statusBar.getResources().getDisplayMetrics().heightPixels);
                        LinearLayout linearLayout = new LinearLayout(statusBar);
                        // 1 is VERTICAL.
                        linearLayout.setOrientation(1);
                        // The task id tag identifies the card later.
                        linearLayout.setTag(Integer.valueOf(task.taskId));
                        LinearLayout header = new LinearLayout(statusBar);
                        // 16 is CENTER_VERTICAL.
                        header.setGravity(16);
                        ImageView imageView = new ImageView(statusBar);
                        if (drawable != null) {
                            imageView.setImageDrawable(new RoundedIconDrawable(drawable, floatDpToPx(statusBar, 2.0f)));
                        }
                        header.addView(imageView, new LinearLayout.LayoutParams(floatDpToPx(statusBar, 56.0f), floatDpToPx(statusBar, 56.0f)));
                        TextView label = createTextView(statusBar, applicationLabel, 22.0f, idleTextColor, true);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        layoutParams.leftMargin = floatDpToPx(statusBar, 14.0f);
                        header.addView(label, layoutParams);
                        linearLayout.addView(header, new LinearLayout.LayoutParams(cardWidth, -2));
                        RoundedPreviewView roundedPreviewView = new RoundedPreviewView(statusBar, drawable);
                        roundedPreviewView.setId(R.id.shade_span);
                        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(cardWidth, height);
                        previewParams.topMargin = floatDpToPx(statusBar, 14.0f);
                        linearLayout.addView(roundedPreviewView, previewParams);
                        LinearLayout.LayoutParams layoutParamsApps = new LinearLayout.LayoutParams(cardWidth, -2);
                        layoutParamsApps.rightMargin = floatDpToPx(statusBar, 28.0f);
                        linearLayout.setLayoutParams(layoutParamsApps);
                        int scaledTouchSlop = ViewConfiguration.get(statusBar).getScaledTouchSlop();
                        // New arrays for every card, so each swipe listener keeps its own touch
                        // position and state.
                        float[] touchPoint = new float[2];
                        boolean[] touchState = new boolean[1];
                        linearLayout.setOnTouchListener(new TaskSwipeListener(panel, touchPoint, touchState, scaledTouchSlop, height, task));
                        viewGroup.addView(linearLayout);
                    }
                    // 0 is VISIBLE and 8 is GONE: the empty message shows only when there are no
                    // tasks.
                    panel.emptyView.setVisibility(tasks.isEmpty() ? 0 : 8);
                    return;
                }
                return;
            }
            default: {
                OpenAppsPanel panel = this.panel;
                boolean[] stillRunning = new boolean[1];
                ArrayList tasks = this.tasks;
                int size = tasks.size();
                int runningTaskInfo = 0;
                while (runningTaskInfo < size) {
                    Object task = tasks.get(runningTaskInfo);
                    runningTaskInfo++;
                    // In this mode the list holds task ids, not task infos.
                    Integer num = (Integer) task;
                    SplitScreenUtils.removeTask(num);
                    // The package comes from the entry recorded when the card was built.
                    String packageName = (String) panel.iconCache.get(num);
                    if (panel.isSwitchable(packageName)) {
                        if (panel.isAppRunning(packageName)) {
                            // A package still running is not stopped; it only triggers the single
                            // follow-up below.
                            stillRunning[0] = true;
                        } else {
                            SplitScreenUtils.forceStopPackage(packageName);
                        }
                    }
                }
                if (stillRunning[0]) {
                    // Posted once after the loop, however many packages were still running.
                    panel.mainHandler.post(new HomeTask(panel, 2));
                    return;
                }
                return;
            }
        }
    }
}
