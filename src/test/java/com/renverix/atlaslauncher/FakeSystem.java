package com.renverix.atlaslauncher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import app.launcher.SplitScreenUtils;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hidden system services that the app reaches through Shizuku (activity, activity task and
 * package managers), with the call forms of the head unit's Android, which Robolectric does not
 * serve: fakes that record each call and answer the running tasks.
 */
public final class FakeSystem {
    public interface TaskManager {
        List<ActivityManager.RunningTaskInfo> getTasks(int max);

        boolean setTaskWindowingMode(int taskId, int mode, boolean toTop);

        void resizeTask(int taskId, Rect bounds, int mode);

        void removeTask(int taskId);

        int startActivityFromRecents(int taskId, Bundle options);

        Object getTaskSnapshot(int taskId, boolean lowResolution);
    }

    public interface ActivityManagerCalls {
        void forceStopPackage(String packageName, int userId);
    }

    public interface PackageManagerCalls {
        void grantRuntimePermission(String packageName, String permission, int userId);
    }

    public static final List<String> calls = new ArrayList<>();
    public static final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();

    public static void install() {
        calls.clear();
        tasks.clear();
        SplitScreenUtils.activityTaskBinder = fake(TaskManager.class);
        SplitScreenUtils.activityManagerBinder = fake(ActivityManagerCalls.class);
        SplitScreenUtils.packageManagerBinder = fake(PackageManagerCalls.class);
        Hosts.shizuku.granted = true;
    }

    private static Object fake(Class<?> api) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
            if (method.getName().equals("getTasks")) return new ArrayList<>(tasks);
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return Boolean.TRUE;
            if (result == long.class) return 0L;
            return result == int.class ? (Object) 0 : null;
        });
    }

    /** A running full-screen standard task of pkg/pkg.Main. */
    public static ActivityManager.RunningTaskInfo task(int id, String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        task.taskId = id;
        task.baseActivity = component;
        task.topActivity = component;
        task.numActivities = 1;
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        task.configuration.windowConfiguration.setWindowingMode(1);
        task.configuration.windowConfiguration.setActivityType(1);
        tasks.add(task);
        return task;
    }

    public static boolean called(String prefix) {
        return calls.stream().anyMatch(call -> call.startsWith(prefix));
    }
}
