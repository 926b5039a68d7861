/*
 * Runs one of fifteen small deferred actions chosen by kind, mostly dismissals, refreshes and
 * playback restarts. Kind 10 completes a media-service connection: it stores the binder and the
 * binding flag under the service's lock, then drains the queued Runnables. Kind 11 asks a shell
 * service for its uid over a raw transaction and posts either the uid or the error to the main
 * handler. A kind outside 0 to 14 does nothing.
 */
package app.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.renverix.atlaslauncher.GestureFilterService;
import com.renverix.atlaslauncher.ShellConsoleActivity;

import java.util.ArrayList;

/**
 * {@link Runnable} whose action is selected by {@code kind}; {@code target} is the object it acts on.
 */
public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: ((OptionsDialog) this.target).dismiss(); break;
            case 1: {
                // The reference is cleared before notifyListeners so the refresh sees the car
                // function as gone.
                ClimateController climate = ((CarConnectWatcher) this.target).host;
                // Clearing the field before notifyListeners matters because the listeners read
                // carFunction during their refresh.
                climate.carFunction = null;
                climate.notifyListeners();
                break;
            }
            case 2: ((ClimateController) this.target).initCarFunctions(); break;
            case 3: ((SpeedSelectorView) this.target).refresh(); break;
            case 4: ((AlertDialog) this.target).dismiss(); break;
            case 5: {
                // Flushing runs while holding the filter's monitor, so it cannot overlap other
                // code that synchronizes on the same filter; failures are only logged.
                InputFilter filter = (InputFilter) this.target;
                synchronized (filter) {
                    try {
                        filter.flushQueue();
                    } catch (RemoteException | RuntimeException e) {
                        GestureFilterService.log("hold flush failure: " + e);
                    }
                }
                break;
            }
            case 6: {
                // The view is hidden only while a mask exists and split mode is off; otherwise it
                // is left unchanged.
                if (OverlayManager.mask != null && !OverlayManager.splitMode) {
                    ((View) this.target).setVisibility(View.INVISIBLE);
                    break;
                } else {
                    break;
                }
            }
            case 7: ((Dialog) this.target).dismiss(); break;
            case 8: ((PopupWindow) this.target).dismiss(); break;
            case 9: ((StationPickerDialog) this.target).dismiss(); break;
            case 10: {
                OneOsServiceConnection host = (OneOsServiceConnection) this.target;
                // The helper's result is stored as remote even when it is null, which the log
                // reports as unavailable. binding is cleared in the same locked block, so readers
                // see both changes together.
                IBinder binder = OneOsMediaClient.transact((IBinder) host.service.prefs, "com.geely.lib.oneosapi.IServiceManager", 2, 3);
                OneOsMediaClient.linkToDeath(host.service, binder);
                synchronized (host.service) {
                    host.service.remote = binder;
                    host.service.binding = false;
                }
                Log.i("OneOsMedia", "media center " + (binder == null ? "unavailable" : "ready"));
                if (binder != null) {
                    ArrayList<Runnable> queue;
                    // The pending list is copied and cleared under the lock and then run outside
                    // it. Each queued Runnable therefore runs once, a Runnable that adds to
                    // homePackages does not disturb the loop, and other threads are not blocked
                    // while the Runnables run.
                    synchronized (host.service) {
                        queue = new ArrayList<>(host.service.homePackages);
                        host.service.homePackages.clear();
                    }
                    for (Runnable r : queue) r.run();
                }
                break;
            }
            case 11: {
                ShizukuConnection connection = (ShizukuConnection) this.target;
                ShellConsoleActivity activity = connection.activity;
                Handler handler = activity.mainHandler;
                // Any failure, including a remote exception rethrown by readException or a cast
                // failure on shellSession, lands in the catch. The catch then posts
                // DispatchRunnable kind 22 with the exception instead of UiTask kind 6 with the
                // uid.
                try {
                    // asks the shell executor for the uid it runs as
                    ShellCommandProxy proxy = (ShellCommandProxy) activity.shellSession;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    int uid;
                    try {
                        data.writeInterfaceToken("com.renverix.atlaslauncher.IShellCommandExecutor");
                        proxy.remote.transact(1, data, reply, 0);
                        reply.readException();
                        uid = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    handler.post(new UiTask(connection, uid, 6));
                } catch (Exception e) {
                    Log.e("GeeShell", "UserService getUid failed", e);
                    handler.post(new DispatchRunnable(connection, e, 22));
                }
                break;
            }
            case 12: ((BroadcastReceiver.PendingResult) this.target).finish(); break;
            case 13: OverlayManager.windowManager.removeView((SplitPreviewView) this.target); break;
            case 14: ((VideoTextureView) this.target).startPlayback(); break;
        }
    }
}
