package com.renverix.atlaslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import org.robolectric.shadows.ShadowLooper;

/** Registers the head unit's stand-ins from stubs/ the way Android would deliver them. */
public final class Hosts {
    public static void register(Application app) {
    }

    /** Lets the main looper and the app's worker threads finish what they started. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
