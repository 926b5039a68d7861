/*
 * Runs one of six jobs of the open-apps panel, chosen by type. Code 3 builds the task list: it
 * gathers home-screen packages and hidden packages, records the focused task, and filters the
 * running tasks. It then posts the list to the main handler and posts a snapshot bitmap for each
 * listed task separately. Code 4 animates every card away, hands the cards' Integer tags to a
 * TaskListUpdater on a new thread, and schedules code 0 to dismiss the panel after the last
 * animation. Code 1 opens the home activity, 2 shows a toast, 0 dismisses the panel, and any other
 * code shows it.
 */
package app.launcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;
import java.util.List;

// Shared open-apps refresh and animation callbacks.
public final class HomeTask implements Runnable {
    public final int type;
    public final OpenAppsPanel host;

    public HomeTask(OpenAppsPanel host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void run() {
        switch(type) {
            case 0:
                {
                    host.dismiss();
                    return;
                }

            case 1:
                {
                    // FLAG_ACTIVITY_NEW_TASK is required when the starting context is not an
                    // Activity.
                    host.statusBar.startActivity(new Intent(host.statusBar, HomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }

            case 2:
                {
                    Toast.makeText(host.statusBar, "Музыка продолжает играть", Toast.LENGTH_SHORT).show();
                    return;
                }

            case 3:
                {
                    ArrayList apps = new ArrayList();
                    PackageManager pm = host.statusBar.getPackageManager();
                    // The packages that resolve a MAIN/HOME intent are the installed launchers;
                    // their tasks are filtered out below, except for this app's own.
                    List launchers = pm.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"), 0);
                    for(Object launcherObj : launchers) {
                        ResolveInfo launcher = (ResolveInfo)launcherObj;
                        apps.add(launcher.activityInfo.packageName);
                    }

                    ArrayList hidden = OpenAppsPanel.switchHidden(host.statusBar.getSharedPreferences("home", Context.MODE_PRIVATE));
                    ArrayList items = new ArrayList();
                    List tasks = SplitScreenUtils.getRunningTasks();
                    // The first running task is treated as focused. Its base activity is preferred
                    // over its top activity, and a task with neither leaves pendingPackage null.
                    if(!tasks.isEmpty()) {
                        ActivityManager.RunningTaskInfo focused = (ActivityManager.RunningTaskInfo)tasks.get(0);
                        ComponentName component = focused.baseActivity != null ? focused.baseActivity : focused.topActivity;
                        host.pendingIndex = focused.taskId;
                        host.pendingPackage = component == null ? null : component.getPackageName();
                    }

                    for(Object taskObj : tasks) {
                        ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo)taskObj;
                        Intent baseIntent = task.baseIntent;
                        ComponentName component = baseIntent == null ? null : baseIntent.getComponent();
                        // Tasks whose base intent has no component can't be identified and are
                        // skipped.
                        if(component == null) continue;
                        String ownPackage = host.statusBar.getPackageName();
                        // Skip launchers and hidden apps; of this app only the settings screen is listed.
                        if(!baseIntent.hasCategory("android.intent.category.HOME")
                                && !hidden.contains(component.getPackageName())
                                && (!apps.contains(component.getPackageName()) || component.getPackageName().equals(ownPackage))
                                && (!component.getPackageName().equals(ownPackage) || component.getClassName().endsWith("SettingsActivity"))) {
                            items.add(task);
                        }
                    }

                    // The filtered list goes to the main thread before any snapshot is taken; each
                    // thumbnail then follows in its own post.
                    host.mainHandler.post(new TaskListUpdater(host, items, 0));
                    for(Object itemObj : items) {
                        ActivityManager.RunningTaskInfo item = (ActivityManager.RunningTaskInfo)itemObj;
                        int taskId = item.taskId;
                        Bitmap bitmap;
                        try {
                            // The snapshot is fetched and unwrapped through reflection. Its buffer
                            // is wrapped as a hardware bitmap, with sRGB used when no colour space
                            // is reported.
                            Object snapshot = SplitScreenUtils.invokeActivityTaskManager("getTaskSnapshot", new Object[]{taskId, Boolean.TRUE});
                            if(snapshot != null) {
                                Object buffer = snapshot.getClass().getMethod("getSnapshot").invoke(snapshot);
                                if(buffer != null) {
                                    HardwareBuffer hw = (HardwareBuffer)HardwareBuffer.class
                                            .getMethod("createFromGraphicBuffer", buffer.getClass())
                                            .invoke(null, buffer);
                                    ColorSpace colorSpace = (ColorSpace)snapshot.getClass().getMethod("getColorSpace").invoke(snapshot);
                                    if(colorSpace == null) {
                                        colorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
                                    }
                                    bitmap = Bitmap.wrapHardwareBuffer(hw, colorSpace);
                                    // The wrapped bitmap holds its own reference to the buffer, so
                                    // the local HardwareBuffer can be closed right away.
                                    hw.close();
                                } else {
                                    bitmap = null;
                                }
                            } else {
                                bitmap = null;
                            }
                        }
                        catch(ReflectiveOperationException | RuntimeException reflectionFailure) {
                            // Any reflective or runtime failure only loses this task's thumbnail;
                            // the loop goes on with the next task.
                            Log.w("GeeClimate", "No snapshot of task " + taskId, reflectionFailure);
                            bitmap = null;
                        }
                        // Tasks that yield no bitmap get no post at all.
                        if(bitmap != null) {
                            host.mainHandler.post(new MultiActionTask(host, item, bitmap, 1));
                        }
                    }

                    return;
                }

            case 4:
                {
                    ArrayList apps = new ArrayList();
                    int n = 0;
                    while(n < host.appsContainer.getChildCount()) {
                        View child = host.appsContainer.getChildAt(n);
                        apps.add(((Integer)child.getTag()));
                        // Card n starts 40 ms after card n-1, moves up by 1.4 panel heights and
                        // fades over 240 ms; e.g. with 5 cards the last starts at 160 ms and ends
                        // at 400 ms.
                        child.animate().translationY(-host.getPanelHeight() * 1.4f).alpha(0f).setStartDelay((long)n * 40L).setDuration(240L).start();
                        ++n;
                    }

                    new Thread(new TaskListUpdater(host, apps, 1)).start();
                    // Dismissal waits count×40+240 ms; e.g. 5 cards give 440 ms, which is after
                    // the last card ends at 400 ms.
                    host.mainHandler.postDelayed(new HomeTask(host, 0), ((long)apps.size()) * 40L + 240L);
                    return;
                }

            default:
                {
                    host.show();
                    return;
                }
        }
    }
}
