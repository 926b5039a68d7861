package app.launcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.renverix.atlaslauncher.ShellConsoleActivity;

/**
 * Receives the binding callbacks for the console's shell service started through Shizuku. On
 * connect it stores an executor on the activity, shows a connected status and queues
 * DispatchRunnable2 mode 11 on the activity's command executor. Each of the other three callbacks
 * clears the session and the binding flag. Each then shows a status message and puts the connect
 * button back so the user can bind again.
 */
public final class ShizukuConnection implements ServiceConnection {
    public final ShellConsoleActivity activity;

    public ShizukuConnection(ShellConsoleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        activity.shellSession = null;
        activity.serviceBinding = false;
        activity.setStatus("Shizuku остановил консольный сервис. Нажмите «Подключить».");
        activity.addConnectButton();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        activity.shellSession = null;
        activity.serviceBinding = false;
        activity.setStatus("Shizuku запустил сервис без интерфейса.");
        activity.addConnectButton();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Use the local implementation when present, otherwise wrap the remote binder in a proxy
        IShellCommandExecutor executor;
        if (service == null) {
            executor = null;
        } else {
            // A non-null local interface means the binder lives in this process and can be called
            // directly. Otherwise calls go through a ShellCommandProxy that holds the remote
            // binder.
            IInterface localInterface = service.queryLocalInterface("com.renverix.atlaslauncher.IShellCommandExecutor");
            if (localInterface != null && localInterface instanceof IShellCommandExecutor) {
                executor = (IShellCommandExecutor) localInterface;
            } else {
                ShellCommandProxy proxy = new ShellCommandProxy();
                executor = proxy;
                proxy.remote = service;
            }
        }

        // The session is stored before the task is queued, so it is already set on the activity
        // when the task is submitted.
        activity.shellSession = executor;
        activity.setStatus("Консоль подключена к Shizuku.");
        DispatchRunnable2 task = new DispatchRunnable2(11, this);
        activity.commandExecutor.execute(task);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.shellSession = null;
        activity.serviceBinding = false;
        activity.setStatus("Связь с Shizuku потеряна. Нажмите «Подключить».");
        activity.addConnectButton();
    }
}
