/*
 * Builds fresh service objects and hands them to Robolectric, so binds to fixed components or
 * intents reach them in place of real system services. register() also clears the launcher's
 * static binder and client caches, so every test binds anew. The same helper installs and removes
 * launchable apps in the shadow package manager. settle() and await() let main-looper work and
 * background threads finish before a test asserts.
 */
package com.renverix.atlaslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import app.launcher.MediaSessionTracker;
import app.launcher.OneOsMediaClient;
import app.launcher.SplitScreenUtils;
import headunit.DimKeyService;
import headunit.MediaCenterService;
import headunit.PowerService;
import headunit.ShizukuServer;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;
import rikka.shizuku.Shizuku;

/** Registers the head unit's stand-ins from stubs/ the way Android would deliver them. */
public final class Hosts {
    /**
     * Public so tests can read what the launcher sent to each service, such as mediaCenter.source
     * or frequency.
     */
    public static MediaCenterService mediaCenter;
    public static DimKeyService dimKey;
    public static PowerService power;
    public static ShizukuServer shizuku;

    public static void register(Application app) {
        mediaCenter = new MediaCenterService();
        dimKey = new DimKeyService();
        power = new PowerService(128);
        shizuku = new ShizukuServer();
        // Only a bind to exactly this package and class name gets mediaCenter.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.geely.service.oneosapi", "com.geely.service.oneosapi.OneOSApiService"), mediaCenter);
        bindByIntent(app, new Intent(HomeActivity.DIM_SERVICE).setPackage("com.autolink.diminteraction"), dimKey);
        bindByIntent(app, new Intent(HomeActivity.POWER_SERVICE).setPackage("com.autolink.adapterbinder"), power);
        // These statics outlive a single test. Without the reset, a client cached by an earlier
        // test would keep talking to that test's objects, not to the ones created above.
        OneOsMediaClient.instance = null;
        MediaSessionTracker.instance = null;
        SplitScreenUtils.activityTaskBinder = null;
        SplitScreenUtils.activityManagerBinder = null;
        SplitScreenUtils.packageManagerBinder = null;
        // The server binder is delivered after null, so it is the last binder Shizuku received for
        // this package.
        Shizuku.onBinderReceived(null, app.getPackageName());
        Shizuku.onBinderReceived(shizuku, app.getPackageName());
    }

    private static void bindByIntent(Application app, Intent intent, android.os.IBinder binder) {
        // The action string stands in the class-name slot, so each intent, matched by action and
        // package, gets its own component key and its own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(intent.getPackage(), intent.getAction()), binder);
    }

    /** Installs a launchable app with one activity, pkg/pkg.Main, as the package manager sees it. */
    public static ComponentName installApp(Application app, String pkg, String label) throws Exception {
        // uninstallApp builds the same pkg/pkg.Main name, so the two must stay in step.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = pkg;
        application.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.name = component.getClassName();
        activity.packageName = pkg;
        activity.applicationInfo = application;
        activity.nonLocalizedLabel = label;
        // exported is set so the package manager lets other apps, including the launcher, start
        // the activity.
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter is what makes the activity show up in a launcher query. Without
        // it the package is installed but never listed.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    public static void uninstallApp(Application app, String pkg) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Removal runs in the reverse order of installApp: filter, then activity, then package.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(component);
        shadowOf(app.getPackageManager()).removeActivity(component);
        shadowOf(app.getPackageManager()).removePackage(pkg);
    }

    /** Lets the main looper and the app's worker threads finish what they started. */
    public static void settle() throws InterruptedException {
        // Five rounds of idling and 50 ms sleeps give worker threads at least 250 ms to post
        // results. The last idle runs whatever they posted during the final sleep.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until the condition holds, for at most five seconds: worker threads are slow on a busy machine. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each settle and ends the wait as soon as it holds. After
        // 20 rounds, about five seconds, it returns without failing and leaves the check to the
        // caller's assertions.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) settle();
    }
}
