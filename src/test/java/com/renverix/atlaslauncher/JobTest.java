/*
 * Common setup for the job tests: JUnit runs this superclass @Before before each subclass's own
 * @Before, so app and prefs are ready there.
 */
package com.renverix.atlaslauncher;

import android.app.Application;
import android.content.SharedPreferences;
import app.launcher.ClimateController;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What every job test starts from: the app, its "home" settings and the head unit's stand-ins. */
public abstract class JobTest {
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE.
        prefs = app.getSharedPreferences("home", 0);
        // Static caches are cleared so a test never sees apps or a controller from the previous
        // test.
        HomeActivity.appsCache = null;
        ClimateController.instance = null;
        Hosts.register(app);
    }
}
