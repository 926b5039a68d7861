/*
 * Serves two roles, picked by the constructor. With a status bar, it polls running tasks, moves
 * other apps' fullscreen standard tasks into a fixed window area, and posts a notice when the top
 * task enters or leaves the full-screen package list. With a plain context, it binds a
 * media-center service and talks to it through raw Parcels and fixed transaction codes, fetching a
 * nested radio-manager binder on each call. The untyped fields hold different objects in each
 * role, and methods cast them to what the matching constructor stored. Binder helpers write the
 * interface token first, call readException, and recycle both Parcels in finally.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renverix.atlaslauncher.GeeStatusBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class OneOsMediaClient {
    
    static final String SERVICE_PKG = "com.geely.service.oneosapi";
    
    static final String SERVICE_CLS = "com.geely.service.oneosapi.OneOSApiService";
    
    static final String IFACE_MEDIA = "com.geely.lib.oneosapi.mediacenter.IMediaCenter";
    
    static final String IFACE_RADIO = "com.geely.lib.oneosapi.mediacenter.IRadioManager";

    // коды транзакций IMediaCenter
    static final int TX_GET_RADIO_MANAGER = 6;
    
    static final int TX_SWITCH_SOURCE = 3;

    // коды транзакций IRadioManager
    static final int TX_REG_CALLBACK = 1;
    
    static final int TX_SET_CURRENT = 3;
    
    static final int TX_SEEK = 4;
    
    static final int TX_GET_CURRENT_INDEX = 12;
    
    static final int TX_SEARCH_ALL = 18;
    
    static final int TX_GET_RADIO_INFO = 30;

    
    /**
     * Used by readFullScreenPackages when the preference is absent; entries are comma-separated
     * package names.
     */
    static final String DEFAULT_FAVORITE_PACKAGES = "com.ecarx.parking,com.android.camera2,com.geely.settings";
    
    static final String FAVORITES_PREF = "workspace_full_screen";
    
    /**
     * Compared with elapsedRealtime, so the special top-task placement applies only within the
     * first 180 000 ms (three minutes) after boot.
     */
    private static final long SHOW_WINDOW_CACHE_MS = 180_000L;
    
    private static final String SHOW_WINDOW_PKG = "com.badmanners.murglar2";

    
    private static final String PREF_NAME = "home";

    
    /**
     * Holds the single media-mode instance built lazily by getInstance; the tracking constructor
     * never stores itself here.
     */
    public static OneOsMediaClient instance;

    
    /**
     * Synchronized so that concurrent first calls build only one client; the instance keeps the
     * application context, not the activity.
     */
    public static synchronized OneOsMediaClient getInstance(Activity activity) {
        if (instance == null) {
            instance = new OneOsMediaClient(activity.getApplicationContext());
        }
        return instance;
    }

    // Поля общие для двух режимов: слежение за задачами (конструктор с GeeStatusBar)
    // и клиент медиацентра OneOS (конструктор с Context).
    public boolean binding;
    
    public Object remote;
    
    /**
     * Last reported full-screen state of the top task; null forces the next poll to report, since
     * Boolean.valueOf never equals null.
     */
    public Object lastFavorite;
    
    /**
     * In tracking mode, home-launcher packages, null until the first poll fills it. In media mode,
     * it starts empty and receives the Runnables queued by runWhenBound.
     */
    public ArrayList homePackages;
    
    public Object connection;
    public Object coverKey;
    public Object coverBitmap;
    
    /**
     * In tracking mode, ids of tasks that placement will not retry. In media mode, the death
     * recipient linked to the media-center binder.
     */
    public final Object recipient;
    
    /**
     * In tracking mode, the consumer told about full-screen changes, also called by release. In
     * media mode, the callback binder that openRadio registers.
     */
    public final Object binderCallback;
    
    public final Context context;
    
    /**
     * Main-thread Handler that updateForegroundTasks posts its follow-up tasks to; only the
     * tracking constructor sets it.
     */
    public Object mainHandler;
    
    /**
     * In tracking mode, the SharedPreferences read on every poll; null in media mode.
     */
    public Object prefs;

    
    public OneOsMediaClient(GeeStatusBar context, DispatchConsumer onFullScreen) {
        recipient = new HashSet<Integer>();

        mainHandler = new Handler(Looper.getMainLooper());

        this.context = context;

        binderCallback = onFullScreen;

        prefs = context.getSharedPreferences(PREF_NAME, 0);
    }

    
    /**
     * bind() runs last because it needs connection, and a later link needs recipient, both
     * assigned just before.
     */
    public OneOsMediaClient(Context context) {
        homePackages = new ArrayList<>();

        connection = new OneOsServiceConnection(this);

        recipient = new MediaCenterDeathRecipient(this);

        binderCallback = new RadioCallbackBinder();

        this.context = context;

        bind();
    }

    
    /**
     * Attaches the recipient so it learns of the binder's death. A binder that is already dead
     * makes linkToDeath throw RemoteException, which is only logged; a null binder is ignored.
     */
    public static void linkToDeath(OneOsMediaClient client, IBinder binder) {
        if (binder != null) {
            try {
                binder.linkToDeath((MediaCenterDeathRecipient) client.recipient, 0);
            } catch (RemoteException e) {
                Log.w("OneOsMedia", "cannot watch the media center: " + e);
            }
        }
    }

    // транзакция с одним int-аргументом, возвращающая вложенный binder
    public static IBinder transact(IBinder binder, String descriptor, int code, int arg) {
        if (binder == null) {
            return null;
        }
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeInt(arg);
            if (!binder.transact(code, data, reply, 0)) {
                return null;
            }
            // readException rethrows an error the service wrote into the reply, which lands in the
            // catch below and gives null.
            reply.readException();
            return reply.readStrongBinder();
        } catch (RemoteException | RuntimeException e) {
            Log.w("OneOsMedia", "binder " + descriptor + "#" + code + " failed: " + e);
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    
    /**
     * Sends the ints in argument order and reports only success: true when the call was handled
     * and the reply carried no exception. With no args only the token is sent, as tune does for
     * TX_SEARCH_ALL.
     */
    public static boolean transactInts(IBinder binder, String descriptor, int code, int... args) {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            for (int arg : args) {
                data.writeInt(arg);
            }
            if (!binder.transact(code, data, reply, 0)) {
                return false;
            }
            reply.readException();
            return true;
        } catch (RemoteException | RuntimeException e) {
            Log.w("OneOsMedia", "binder " + descriptor + "#" + code + " failed: " + e);
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    
    /**
     * Reads the list on every call, so preference edits take effect at the next poll; empty pieces
     * are dropped, e.g. "a,,b" gives [a, b].
     */
    public static ArrayList<String> readFullScreenPackages(SharedPreferences prefs) {
        ArrayList<String> list = new ArrayList<>();
        for (String s : prefs.getString(FAVORITES_PREF, DEFAULT_FAVORITE_PACKAGES).split(",")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    
    /**
     * Sends a zero argument and returns the reply int, or -1 when the call is unhandled or fails,
     * so callers cannot tell a real -1 from a failure.
     */
    public static int queryRadioInt(IBinder binder, int code) {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IFACE_RADIO);
            data.writeInt(0);
            if (!binder.transact(code, data, reply, 0)) {
                return -1;
            }
            reply.readException();
            return reply.readInt();
        } catch (RemoteException | RuntimeException e) {
            Log.w("OneOsMedia", "binder " + IFACE_RADIO + "#" + code + " failed: " + e);
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    
    /**
     * Only one bind runs at a time: binding is checked and set together under the lock, while
     * bindService is called outside it. When bindService accepts, this method leaves binding true.
     */
    public void bind() {
        synchronized (this) {
            IBinder current = (IBinder) remote;
            if (!binding && (current == null || !current.isBinderAlive())) {
                binding = true;
            } else {
                return;
            }
        }
        try {
            // A missing or refusing service answers false: nothing will connect, so a later call
            // may try again.
            if (!context.bindService(
                    new Intent().setComponent(new ComponentName(SERVICE_PKG, SERVICE_CLS)),
                    (OneOsServiceConnection) connection,
                    Context.BIND_AUTO_CREATE)) {
                synchronized (this) {
                    binding = false;
                }
            }
        } catch (RuntimeException e) {
            Log.w("OneOsMedia", "OneOS service refused the bind", e);
            synchronized (this) {
                binding = false;
            }
        }
    }

    
    /**
     * Clears remote and binding together under the lock, so the next bind() passes its guard and
     * opens a fresh connection.
     */
    public void unbind() {
        synchronized (this) {
            IBinder linked = (IBinder) prefs;
            if (linked != null) {
                try {
                    linked.unlinkToDeath((MediaCenterDeathRecipient) recipient, 0);
                } catch (RuntimeException ignored) {
                }
            }
            prefs = null;
            remote = null;
            binding = false;
        }
    }

    
    /**
     * Tracking-mode poll. Placement bounds come from the display: for example, 1920x720 gives
     * Rect(0, 96, 1920, 570), leaving 96 px at the top and 150 px at the bottom. The first usable
     * task drives the full-screen notice; any usable task not owned by this app, a home launcher
     * or the full-screen list may be placed.
     */
    public void updateForegroundTasks() {
        Context a = context;
        if (homePackages == null) {
            homePackages = new ArrayList<>();
            for (ResolveInfo r : a.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
                homePackages.add(r.activityInfo.packageName);
            }
        }
        ArrayList<String> favorites = readFullScreenPackages((SharedPreferences) prefs);
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        Rect bounds = new Rect(0, 96, dm.widthPixels, dm.heightPixels - 150);
        boolean topTask = true;
        List<ActivityManager.RunningTaskInfo> tasks = SplitScreenUtils.getRunningTasks();
        for (int i = 0; i < tasks.size(); i++) {
            ActivityManager.RunningTaskInfo task = tasks.get(i);
            // baseActivity is preferred, so a task is identified by the app that started it; tasks
            // with no component or no activities are ignored.
            ComponentName top = task.baseActivity != null ? task.baseActivity : task.topActivity;
            if (top == null || task.numActivities == 0) {
                continue;
            }
            String pkg = top.getPackageName();
            // Only the first task that passes the check above enters this block; the
            // special-package branch further requires that it is also at index 0.
            if (topTask) {
                Handler h = (Handler) mainHandler;
                // в режиме слежения binding отмечает, что стартовая задача этого пакета уже обработана
                if (i == 0 && !binding && SHOW_WINDOW_PKG.equals(pkg)) {
                    // Set before the uptime check, so this package is handled at most once per
                    // instance, even after the window has passed; returning below skips the notice
                    // and every other task for this poll.
                    binding = true;
                    if (SystemClock.elapsedRealtime() <= SHOW_WINDOW_CACHE_MS) {
                        SplitScreenUtils.placeTask(task.taskId,
                                new Rect(0, 96, dm.widthPixels, dm.heightPixels - 150), false);
                        h.post(new PeriodicWorkspaceTask(this, 1));
                        return;
                    }
                }
                // сообщает о смене полноэкранного режима верхней задачи
                boolean fullscreen = favorites.contains(pkg);
                if (!Boolean.valueOf(fullscreen).equals((Boolean) lastFavorite)) {
                    lastFavorite = fullscreen;
                    h.post(new ConditionalTask(this, fullscreen, 2));
                }
                topTask = false;
            }
            if (pkg.equals(a.getPackageName()) || homePackages.contains(pkg) || favorites.contains(pkg)) {
                continue;
            }
            // размещаются только полноэкранные (1) задачи стандартного типа (1)
            try {
                // The configuration is read by reflection; a missing field or method lands in the
                // catch, and the task is skipped rather than placed.
                Object cfg = TaskInfo.class.getField("configuration").get(task);
                Object win = cfg.getClass().getField("windowConfiguration").get(cfg);
                Method getWindowingMode = win.getClass().getMethod("getWindowingMode");
                Method getActivityType = win.getClass().getMethod("getActivityType");
                if ((int) getWindowingMode.invoke(win) != 1) {
                    continue;
                }
                if ((int) getActivityType.invoke(win) != 1) {
                    continue;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                continue;
            }
            HashSet<Integer> handledTasks = (HashSet<Integer>) recipient;
            // An id is recorded only when placeTask returns false, so those tasks are not
            // attempted again, while a true result leaves the task eligible on later polls. The
            // third argument is true only for the first task in the list.
            if (!handledTasks.contains(task.taskId)
                    && !SplitScreenUtils.placeTask(task.taskId, bounds, i == 0)) {
                handledTasks.add(task.taskId);
            }
        }
    }

    
    /**
     * Asks the live media center for a nested binder by transaction code with a zero argument; for
     * example, TX_GET_RADIO_MANAGER yields the radio manager. A null remote returns null without
     * starting a bind.
     */
    public IBinder getMediaCenterBinder(int code) {
        IBinder center = (IBinder) remote;
        // мёртвое соединение переподключается, запрос при этом не выполняется
        if (center == null || !center.isBinderAlive()) {
            if (center != null) {
                unbind();
                bind();
            }
            return null;
        }
        return transact(center, IFACE_MEDIA, code, 0);
    }

    /**
     * Registers the callback binder with the radio manager; the reply int is read and discarded,
     * and failures are only logged.
     */
    public void openRadio() {
        IBinder radio = getMediaCenterBinder(TX_GET_RADIO_MANAGER);
        if (radio == null) return;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IFACE_RADIO);
            data.writeStrongBinder((RadioCallbackBinder) binderCallback);
            if (radio.transact(TX_REG_CALLBACK, data, reply, 0)) {
                reply.readException();
                reply.readInt();
            }
        } catch (RemoteException | RuntimeException e) {
            Log.w("OneOsMedia", "openRadio failed: " + e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Two round trips: first the current index, then the info record for that index, so a failed
     * first query sends -1. The reply holds a non-zero presence flag, then fields in the service's
     * write order; unused strings and ints are still read so later fields stay aligned. Returns
     * null unless the frequency is positive.
     */
    public FrequencyInfo getRadioFrequency() {
        IBinder center = getMediaCenterBinder(TX_GET_RADIO_MANAGER);
        if (center == null) return null;
        int currentIndex = queryRadioInt(center, TX_GET_CURRENT_INDEX);
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        FrequencyHolder holder = null;
        try {
            data.writeInterfaceToken(IFACE_RADIO);
            data.writeInt(currentIndex);
            if (center.transact(TX_GET_RADIO_INFO, data, reply, 0)) {
                reply.readException();
                holder = new FrequencyHolder();
                if (reply.readInt() != 0) {
                    holder.frequency = reply.readInt();
                    holder.band = reply.readInt();
                    reply.readString();
                    holder.label = reply.readString();
                    reply.readString();
                    holder.stepValue = reply.readInt();
                    holder.endValue = reply.readInt();
                    reply.readString();
                    reply.readInt();
                } else {
                    holder = null;
                }
            }
        } catch (RemoteException | RuntimeException e) {
            Log.w("OneOsMedia", "radio frequency failed: " + e);
            holder = null;
        } finally {
            data.recycle();
            reply.recycle();
        }
        return holder != null && holder.frequency > 0
                ? new FrequencyInfo(holder.frequency, holder.label) : null;
    }

    public void setStation(int index) {
        IBinder center = getMediaCenterBinder(TX_GET_RADIO_MANAGER);
        if (center != null) transactInts(center, IFACE_RADIO, TX_SET_CURRENT, index);
    }

    /**
     * Makes three independent calls on the same radio binder in fixed order: set current with
     * delta, seek with stepType, then search-all with no argument; a failed call does not stop the
     * next.
     */
    public void tune(int delta, int stepType) {
        IBinder center = getMediaCenterBinder(TX_GET_RADIO_MANAGER);
        if (center == null) return;
        transactInts(center, IFACE_RADIO, TX_SET_CURRENT, delta);
        transactInts(center, IFACE_RADIO, TX_SEEK, stepType);
        transactInts(center, IFACE_RADIO, TX_SEARCH_ALL);
    }

    /**
     * Same liveness handling as getMediaCenterBinder, but the source switch goes to the media
     * center itself, with the index and a trailing zero.
     */
    public void setMediaCenterIndex(int index) {
        IBinder remote = (IBinder) this.remote;
        if (remote == null || !remote.isBinderAlive()) {
            if (remote != null) {
                unbind();
                bind();
            }
            return;
        }
        transactInts(remote, IFACE_MEDIA, TX_SWITCH_SOURCE, index, 0);
    }

    /**
     * Never returns null. The band value is used as the transaction code. The reply holds an entry
     * count, then for each entry a presence flag and the layout read by getRadioFrequency; absent
     * entries and non-positive frequencies are left out. If reading fails partway, the entries
     * collected so far are still returned.
     */
    public ArrayList<FrequencyHolder> getRadioStations(int band) {
        ArrayList<FrequencyHolder> list = new ArrayList<>();
        IBinder center = getMediaCenterBinder(TX_GET_RADIO_MANAGER);
        if (center == null) return list;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IFACE_RADIO);
            if (center.transact(band, data, reply, 0)) {
                reply.readException();
                int count = reply.readInt();
                for (int i = 0; i < count; i++) {
                    if (reply.readInt() != 0) {
                        FrequencyHolder holder = new FrequencyHolder();
                        holder.frequency = reply.readInt();
                        holder.band = reply.readInt();
                        reply.readString();
                        holder.label = reply.readString();
                        reply.readString();
                        holder.stepValue = reply.readInt();
                        holder.endValue = reply.readInt();
                        reply.readString();
                        reply.readInt();
                        if (holder.frequency > 0) {
                            list.add(holder);
                        }
                    }
                }
            }
        } catch (RemoteException | RuntimeException e) {
            Log.w("OneOsMedia", "radio stations failed: " + e);
        } finally {
            data.recycle();
            reply.recycle();
        }
        return list;
    }

    
    public void release() {
        if (remote == null) return;
        // выключает полноэкранный режим, если он был включён
        if (Boolean.TRUE.equals((Boolean) lastFavorite)) ((DispatchConsumer) binderCallback).accept(Boolean.FALSE);
        lastFavorite = null; // следующий опрос заново сообщит состояние
        ((HandlerThread) remote).quitSafely();
        remote = null;
        connection = null;
    }

    
    /**
     * Runs the action at once, on the caller's thread and inside the lock, when the binder is
     * live; otherwise it queues the action in homePackages. bind() is called outside the lock and
     * only when remote is null, and its own guard keeps a bind already in progress from being
     * repeated.
     */
    public void runWhenBound(Runnable run) {
        synchronized (this) {
            IBinder remote = (IBinder) this.remote;
            if (remote != null && remote.isBinderAlive()) {
                run.run();
                return;
            }
            homePackages.add(run);
        }
        if (this.remote == null) {
            bind();
        }
    }
}
