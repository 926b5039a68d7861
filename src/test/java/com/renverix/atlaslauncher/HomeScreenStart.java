/*
 * Drives the launcher once as the system would at boot and saves a picture of the result. It
 * registers the service binders, starts HomeActivity from a HOME intent, and then starts every
 * service of this app that the activity asked for. It settles the looper and worker threads, draws
 * the window's decor view into a bitmap and writes it as a PNG.
 */
package com.renverix.atlaslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric as the host does what Android does for a launcher. It delivers the HOME
 * intent to HomeActivity, starts the services the app starts, and writes a picture of the home
 * screen to target/home-screen.png. Run it with: mvn -q test -Dtest=HomeScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeScreenStart {
    /**
     * NATIVE graphics mode on the class makes draw() render real pixels, so the saved PNG shows
     * the laid-out screen.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.register(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty. It also drains services that the services started here queue in turn.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Bind requests for the head unit's services land here too; only this app's own are started.
            if (started.getComponent() == null || !app.getPackageName().equals(started.getComponent().getPackageName())) continue;
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Runs onCreate and then onStartCommand with no flags and start id 1.
            Robolectric.buildService(type, started).create().startCommand(0, 1);
        }
        Hosts.settle();
        View screen = home.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the window. At mdpi one dp is one pixel, so the picture is 1280x720.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/home-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: " + file);
    }
}
