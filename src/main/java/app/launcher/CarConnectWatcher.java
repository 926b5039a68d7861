/*
 * Posts DispatchRunnable2 to the controller's main handler on connect (code 2, with the
 * controller) and on disconnect (code 1, with this watcher), so handling runs on that handler's
 * thread.
 */
package app.launcher;

import com.ecarx.xui.adaptapi.binder.IConnectable;

public final class CarConnectWatcher implements IConnectable.IConnectWatcher {
    public final ClimateController host;

    public CarConnectWatcher(ClimateController climateController) {
        this.host = climateController;
    }

    @Override
    public final void onConnected() {
        host.mainHandler.post(new DispatchRunnable2(2, host));
    }

    @Override
    public final void onDisConnected() {
        this.host.mainHandler.post(new DispatchRunnable2(1, this));
    }
}
