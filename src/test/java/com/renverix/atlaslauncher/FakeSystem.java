/*
 * Replaces the system-service binders used by the app's window code with recording fakes.
 * install() resets the shared static call log and task list and points SplitScreenUtils at proxies
 * of the small interfaces declared here. It also sets Hosts.shizuku.granted and plants a fake
 * input service in the helper's service cache. Every proxied call is logged as its name and
 * arguments, getTasks answers whatever task() has added, and tests query the log with called().
 * install() must run before each test, because the log and task list are static and would
 * otherwise carry over.
 */
package com.renverix.atlaslauncher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.MotionEvent;
import app.launcher.SplitScreenUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import rikka.shizuku.SystemServiceHelper;

/**
 * The hidden system services that the app reaches through Shizuku (activity, activity task,
 * package and input managers), with the call forms of the head unit's Android, which Robolectric
 * does not serve: fakes that record each call and answer the running tasks; the input manager
 * delivers the touches it is given to the window on top where they land.
 */
public final class FakeSystem {
    /**
     * Calls reach these through a dynamic proxy, so a method's name and return type decide what it
     * logs and answers.
     */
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

    @SuppressWarnings("unchecked")
    public static void install() {
        calls.clear();
        tasks.clear();
        SplitScreenUtils.activityTaskBinder = fake(TaskManager.class);
        SplitScreenUtils.activityManagerBinder = fake(ActivityManagerCalls.class);
        SplitScreenUtils.packageManagerBinder = fake(PackageManagerCalls.class);
        Hosts.shizuku.granted = true;
        try {
            // The private cache is filled by reflection so that a lookup of the input service
            // returns the fake binder; a missing field fails the test with an AssertionError.
            Field services = SystemServiceHelper.class.getDeclaredField("SYSTEM_SERVICE_CACHE");
            services.setAccessible(true);
            ((Map<String, IBinder>) services.get(null)).put(Context.INPUT_SERVICE, new InputManager());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** IInputManager's injectInputEvent: the injected touches form a stream of their own. */
    private static final class InputManager extends Binder {
        private final Views.Hand injected = new Views.Hand();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Every transaction is read as an injected event, whatever its code: the interface
            // token, then a typed MotionEvent. The reply carries no exception and true.
            data.enforceInterface("android.hardware.input.IInputManager");
            MotionEvent event = data.readTypedObject(MotionEvent.CREATOR);
            // An injected press logs as injectInputEvent[ACTION_DOWN].
            calls.add("injectInputEvent[" + MotionEvent.actionToString(event.getActionMasked()) + "]");
            injected.send(event);
            reply.writeNoException();
            reply.writeBoolean(true);
            return true;
        }
    }

    private static Object fake(Class<?> api) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            // A call is logged as its name plus its arguments, so removeTask(5) becomes
            // removeTask[5] and a call without arguments becomes name[].
            calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
            // A fresh copy of the task list is returned whatever max asks for, so callers cannot
            // change the shared list.
            if (method.getName().equals("getTasks")) return new ArrayList<>(tasks);
            Class<?> result = method.getReturnType();
            // Boolean results are true, so calls read as successful; ints and longs are 0, and
            // object results and void are null.
            if (result == boolean.class) return Boolean.TRUE;
            if (result == long.class) return 0L;
            return result == int.class ? (Object) 0 : null;
        });
    }

    /** A running full-screen standard task of pkg/pkg.Main. */
    public static ActivityManager.RunningTaskInfo task(int id, String pkg) {
        // Also added to the shared task list, so getTasks reports it until the next install().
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

    /**
     * Prefix match on the log: called("setTaskWindowingMode[3") matches a windowing change of task
     * 3, and also of task 30, which shares the prefix.
     */
    public static boolean called(String prefix) {
        return calls.stream().anyMatch(call -> call.startsWith(prefix));
    }
}
