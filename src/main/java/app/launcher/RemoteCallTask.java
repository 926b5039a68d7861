/*
 * Runs one radio service call: action 0 opens the radio, and any other value sends query 18
 * through the binder, discarding the result.
 */
package app.launcher;

import android.os.IBinder;

/** Radio service call selected by {@code action}. */
public final class RemoteCallTask implements Runnable {
    public final OneOsMediaClient target;
    public final int action;

    public RemoteCallTask(OneOsMediaClient target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> target.openRadio();
            default -> {
                IBinder radio = target.getMediaCenterBinder(6);
                if (radio != null)
                    OneOsMediaClient.queryRadioInt(radio, 18);
            }
        }
    }
}
