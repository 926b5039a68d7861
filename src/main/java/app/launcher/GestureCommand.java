package app.launcher;

import android.content.Intent;
import android.util.Log;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.GestureFilterService;
import com.renverix.atlaslauncher.HomeActivity;

/** The navigation gestures, posted to the service's main handler: 3 home, 4 open apps, 1 all apps. */
public final class GestureCommand implements Runnable {
    public final GestureFilterService service;
    public final int type;

    public GestureCommand(GestureFilterService service, int type) {
        this.service = service;
        this.type = type;
    }

    @Override
    public final void run() {
        // Starting an activity over another app needs the overlay permission.
        try {
            switch (this.type) {
                case 3:
                    service.startActivity(new Intent(service, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                case 4:
                    GeeStatusBar.showSwitcher(service);
                    return;
                default:
                    AllAppsActivity.open(service);
            }
        } catch (RuntimeException e) {
            Log.w("GeeLauncher", "Gesture command " + this.type + " failed", e);
        }
    }
}
