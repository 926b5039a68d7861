/*
 * A notification listener that publishes its connected instance in the static instance field and
 * runs the shared static changeCallback, when one is set, on connect, on disconnect and on each
 * posted or removed notification. On connect it also has every MediaPanel among the home screen's
 * widget views, and the status bar, start watching media sessions.
 */
package com.renverix.atlaslauncher;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;

import app.launcher.MediaPanel;
import app.launcher.SettingsRunnable;

public final class MediaAccessService extends NotificationListenerService {
    public static SettingsRunnable changeCallback;
    public static MediaAccessService instance;

    @Override
    public final void onListenerConnected() {
        instance = this;
        // The callback is read once into a local, so reassigning changeCallback to null between
        // the check and the call cannot cause a NullPointerException.
        SettingsRunnable callback = changeCallback;
        if (callback != null) { callback.run(); }
        // Session access comes with the connection: the media tiles and the bar take up the
        // sessions now, without waiting to be created again.
        if (HomeActivity.instance != null) {
            for (View tile : HomeActivity.instance.widgetViews.values()) {
                if (tile instanceof MediaPanel) {
                    ((MediaPanel) tile).watchSessions();
                    ((MediaPanel) tile).refreshSessions();
                }
            }
        }
        if (GeeStatusBar.instance != null) GeeStatusBar.instance.watchSessions();
    }

    @Override
    public final void onListenerDisconnected() {
        // Cleared before the callback runs, so the callback sees the listener as gone.
        instance = null;
        SettingsRunnable callback = changeCallback;
        if (callback != null) { callback.run(); }
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification notification) {
        SettingsRunnable callback = changeCallback;
        if (callback != null) { callback.run(); }
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification notification) {
        SettingsRunnable callback = changeCallback;
        if (callback != null) { callback.run(); }
    }
}
