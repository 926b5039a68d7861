/* Stand-in for the head unit's ECarX vehicle API (com.ecarx.xui.adaptapi), which no registry serves. */
package com.ecarx.xui.adaptapi.binder;

public interface IConnectable {
    void registerConnectWatcher(IConnectWatcher watcher);

    void connect();

    interface IConnectWatcher {
        void onConnected();

        void onDisConnected();
    }
}
