/*
 * Stands in for another app's media session so that launcher code holds a real MediaController. A
 * dynamic proxy plays the session's binder side, and the constructor registers the controller with
 * Robolectric's session manager under a chosen package and playback state. A nested shadow makes
 * that manager refuse session access unless the given component holds notification-listener
 * access. queue() fills the list that the proxy serves, and tests read the recorded call names
 * afterwards.
 */
package com.renverix.atlaslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.media.MediaDescription;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Another app's media session as the launcher sees it through its controller: it answers its queue
 * and records the transport calls it gets. Robolectric's controllers reach no session.
 */
public final class FakeSession {
    public final List<String> calls = new ArrayList<>();
    public final List<MediaSession.QueueItem> queue = new ArrayList<>();
    public final MediaController controller;

    public FakeSession(Context context, String packageName, int state) {
        // One Binder serves as the proxy's asBinder result and its hash, so the token and
        // controller built on it compare and hash consistently.
        Binder binder = new Binder();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getQueue":
                            // A new slice is built from the list at each call, so items added
                            // through queue() after construction are seen too.
                            return new ParceledListSlice<>(queue);
                        case "asBinder":
                            return binder;
                        case "hashCode":
                            return binder.hashCode();
                        case "equals":
                            // Identity comparison: the proxy is equal only to itself.
                            return proxy == args[0];
                        default:
                            // Transport calls such as play end here. The name is recorded, and a
                            // zero, false or null matching the return type is returned, because a
                            // proxy must not return null for a primitive result.
                            calls.add(method.getName());
                            Class<?> result = method.getReturnType();
                            if (result == boolean.class) return Boolean.FALSE;
                            if (result == long.class) return 0L;
                            return result == int.class ? (Object) 0 : null;
                    }
                });
        // The token pairs this process's uid with the proxy, so the controller's calls land in the
        // handler above.
        controller = new MediaController(context, new MediaSession.Token(android.os.Process.myUid(), session));
        shadowOf(controller).setPackageName(packageName);
        // The state is given at position 0 and normal speed.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        // Registering with the manager's shadow makes active-session queries list this controller.
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    /**
     * Android's media session manager as it answers an app that may not be an enabled
     * notification listener: session lists and their listeners are refused until the user allows
     * the access (Robolectric's manager never refuses).
     */
    @Implements(MediaSessionManager.class)
    public static class AccessChecked extends ShadowMediaSessionManager {
        @Implementation
        @Override
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // Checked before the parent answers, so a refused caller gets a SecurityException and
            // no list.
            check(listener);
            return super.getActiveSessions(listener);
        }

        @Implementation
        @Override
        protected void addOnActiveSessionsChangedListener(MediaSessionManager.OnActiveSessionsChangedListener changes,
                ComponentName listener, Handler handler) {
            check(listener);
            super.addOnActiveSessionsChangedListener(changes, listener, handler);
        }

        @Implementation
        @Override
        protected void addOnActiveSessionsChangedListener(MediaSessionManager.OnActiveSessionsChangedListener changes,
                ComponentName listener) {
            check(listener);
            super.addOnActiveSessionsChangedListener(changes, listener);
        }

        /**
         * A null component is refused outright, as is any component that the notification manager
         * does not report as granted listener access.
         */
        private static void check(ComponentName listener) {
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            if (listener == null || !notifications.isNotificationListenerAccessGranted(listener)) {
                throw new SecurityException("Missing permission to control media.");
            }
        }
    }

    /**
     * Appends an item whose media id and title are both the given title. Queue ids run from 1 in
     * insertion order, so a second item gets id 2. Returns this for chaining.
     */
    public FakeSession queue(String title, Uri art) {
        queue.add(new MediaSession.QueueItem(new MediaDescription.Builder().setMediaId(title).setTitle(title)
                .setIconUri(art).build(), queue.size() + 1));
        return this;
    }
}
