/*
 * Builds or removes recent-task cards for an OpenAppsPanel as a Runnable, and mode picks which job
 * runs. In mode 0 it reads tasks as ActivityManager.RunningTaskInfo. For each task it records the
 * package in panel.taskPackages under the task id, then adds one card with icon, label and preview
 * to panel.appsContainer, with a TaskSwipeListener for touches. Any other mode reads tasks as
 * Integer task ids and removes each task. For switchable packages it then either force-stops the
 * package or posts one HomeTask when the app is still running. The removal path finds packages
 * only through taskPackages, so it relies on an earlier mode-0 run for the same ids.
 */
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
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.GeeStatusBar;

import java.util.ArrayList;

public final class TaskListUpdater implements Runnable {
    public final int mode;
    public final OpenAppsPanel panel;
    /**
     * Raw list whose element type depends on mode: RunningTaskInfo for mode 0 and Integer task ids
     * otherwise. Any other element type fails with a ClassCastException.
     */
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
                // Cards are built only while the panel is visible. When it is hidden this run adds
                // nothing and leaves the empty message as it was.
                if (panel.visible) {
                    for (Object item : tasks) {
                        ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) item;
                        ComponentName component = task.baseIntent.getComponent();
                        GeeStatusBar statusBar = panel.statusBar;
                        PackageManager packageManager = statusBar.getPackageManager();
                        String packageName = component.getPackageName();
                        // Stored before the package-manager lookup, so the removal mode can map
                        // the task id to its package even when the app is not installed.
                        panel.taskPackages.put(task.taskId, packageName);
                        // If getApplicationInfo throws, the label stays the raw package name and
                        // the icon stays null. If only getApplicationIcon throws, the real label
                        // is kept and the icon stays null.
                        String applicationLabel = packageName;
                        Drawable icon = null;
                        try {
                            applicationLabel = String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
                            icon = packageManager.getApplicationIcon(packageName);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        int height = panel.getPanelHeight();
                        // Card width keeps the screen's aspect ratio at the panel height. For a
                        // 1920x720 display and a 360 px panel, 1920 * 360 / 720 = 960 px.
                        int cardWidth = Math.round(
                                (float) (statusBar.getResources().getDisplayMetrics().widthPixels * height) / statusBar.getResources().getDisplayMetrics().heightPixels);
                        LinearLayout card = new LinearLayout(statusBar);
                        card.setOrientation(LinearLayout.VERTICAL);
                        card.setTag(task.taskId);
                        LinearLayout header = new LinearLayout(statusBar);
                        header.setGravity(Gravity.CENTER_VERTICAL);
                        ImageView iconView = new ImageView(statusBar);
                        if (icon != null) {
                            iconView.setImageDrawable(new RoundedIconDrawable(icon, floatDpToPx(statusBar, 2.0f)));
                        }
                        header.addView(iconView, new LinearLayout.LayoutParams(floatDpToPx(statusBar, 56.0f), floatDpToPx(statusBar, 56.0f)));
                        TextView label = createTextView(statusBar, applicationLabel, 22.0f, idleTextColor, true);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        // Zero width with weight 1 lets the label fill whatever the 56 dp icon and
                        // 14 dp margin leave. END ellipsis then cuts long names.
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        labelParams.leftMargin = floatDpToPx(statusBar, 14.0f);
                        header.addView(label, labelParams);
                        card.addView(header, new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                        RoundedPreviewView preview = new RoundedPreviewView(statusBar, icon);
                        // A fixed id lets the preview be found inside its card with findViewById.
                        preview.setId(R.id.shade_span);
                        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(cardWidth, height);
                        previewParams.topMargin = floatDpToPx(statusBar, 14.0f);
                        card.addView(preview, previewParams);
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                        cardParams.rightMargin = floatDpToPx(statusBar, 28.0f);
                        card.setLayoutParams(cardParams);
                        int scaledTouchSlop = ViewConfiguration.get(statusBar).getScaledTouchSlop();
                        // Fresh arrays for each card give each listener its own mutable two-float
                        // and one-boolean state, shared with no other card.
                        float[] touchPoint = new float[2];
                        boolean[] touchState = new boolean[1];
                        card.setOnTouchListener(new TaskSwipeListener(panel, touchPoint, touchState, scaledTouchSlop, height, task));
                        // Cards are appended after any existing children; this run does not clear
                        // appsContainer first.
                        panel.appsContainer.addView(card);
                    }
                    // The empty message shows only when there are no tasks.
                    panel.emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
                }
                return;
            }
            default: {
                // Set when any switchable package is still running after its task is removed. It
                // is checked once after the loop, so at most one HomeTask is posted per run.
                boolean stillRunning = false;
                for (Object task : tasks) {
                    Integer taskId = (Integer) task;
                    SplitScreenUtils.removeTask(taskId);
                    String packageName = (String) panel.taskPackages.get(taskId);
                    if (panel.isSwitchable(packageName)) {
                        if (panel.isAppRunning(packageName)) {
                            stillRunning = true;
                        } else {
                            // Only a switchable package whose app is no longer running is
                            // force-stopped. Non-switchable packages lose their task but are left
                            // alone.
                            SplitScreenUtils.forceStopPackage(packageName);
                        }
                    }
                }
                if (stillRunning) {
                    // The HomeTask with argument 2 runs on the thread of the panel's mainHandler,
                    // not inside this loop.
                    panel.mainHandler.post(new HomeTask(panel, 2));
                }
                return;
            }
        }
    }
}
