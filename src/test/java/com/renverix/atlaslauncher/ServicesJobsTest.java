/*
 * Drives the gesture filter service and the stock-home redirect service with synthetic touches and
 * accessibility events, then checks music volume, the fan value, injected events and started
 * activities. setUp sets music volume to 5, so every volume assertion counts steps from there.
 * gestureService builds home with one tile and gestures turned on, finds the intent home used to
 * start GestureFilterService, and runs that service by hand. fingers, event, motion and pinch
 * build the multi-touch streams sent through Views.HAND, and tearDown destroys whatever service
 * gestureService left in the gestures field.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import app.launcher.SplitScreenUtils;
import com.ecarx.xui.adaptapi.car.Car;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import rikka.shizuku.Shizuku;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ServicesJobsTest extends JobTest {
    /**
     * Music stream handle; its volume is the visible result of both swipes and taps on the volume
     * tile.
     */
    private AudioManager audio;
    private HomeActivity home;
    /**
     * Controller of the running gesture service, kept for tearDown; a test that destroys it early
     * must null it so it is not destroyed twice.
     */
    private ServiceController<GestureFilterService> gestures;

    @Before
    public void setUp() {
        // Overlay permission is granted before any service is built, so the gesture service may
        // add its overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        audio = app.getSystemService(AudioManager.class);
        // Baseline 5: each later value is this plus the steps made, e.g. one two-finger swipe up
        // gives 7 and one tap gives 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    @After
    public void tearDown() {
        if (gestures != null) gestures.destroy();
    }

    /** Home with a volume tile in the gesture band, and the gesture service as home starts it when gestures are on. */
    private GestureFilterService gestureService() throws Exception {
        // A single widget with id -4 at y 192, 288 by 96 on page 0; commit writes synchronously,
        // so HomeActivity reads these values on creation.
        prefs.edit().putBoolean("gestures_enabled", true)
                .putString("widgets", "[{\"id\":-4,\"x\":0,\"y\":192,\"w\":288,\"h\":96,\"page\":0}]").commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home may start other services first; the loop drops intents until one names
        // GestureFilterService, and an intent without a component counts as a mismatch.
        Intent started = shadowOf(app).getNextStartedService();
        while (!GestureFilterService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built from the very intent home sent, so it runs with whatever extras
        // home put there.
        gestures = Robolectric.buildService(GestureFilterService.class, started).create().startCommand(0, 1);
        Hosts.settle();
        return gestures.get();
    }

    /** The music volume once the gesture worker is done with it. */
    private int volume(int expected) throws Exception {
        // Waits for the expected value, then reads it again so a timed-out wait still reports the
        // real volume in the assertion.
        Hosts.await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == expected);
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void tapVolumeUp() throws Exception {
        // Taps the volume tile placed by gestureService by its label; a tap that reaches the app
        // raises volume by one step.
        Views.click(Views.byText(home.widgetBoard, "Прибавить громкость"));
        Hosts.settle();
    }

    /**
     * Fingers put down a moment apart in the middle of the band, resting, then moving together by
     * (dx, dy) over a dozen frames, and lifted.
     */
    private static void fingers(int count, float dx, float dy, long restMillis) throws Exception {
        // Every event of the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        Views.HAND.send(event(down, MotionEvent.ACTION_DOWN, 1, 0, 0));
        for (int i = 2; i <= count; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The pointer index i-1 is packed into the action, so finger i joins as the i-th
            // pointer, 20 ms after the previous one.
            Views.HAND.send(event(down, MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i, 0, 0));
        }
        // restMillis 0 starts moving at once; 150 lets the fingers rest past a tap before moving.
        ShadowLooper.idleMainLooper(restMillis, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 12; step++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Each frame sits at step/12 of the offset, so dy -200 moves about 16.7 px per frame
            // and ends at exactly -200.
            Views.HAND.send(event(down, MotionEvent.ACTION_MOVE, count, dx * step / 12, dy * step / 12));
        }
        // Extra fingers lift in reverse order at the final offset, then ACTION_UP ends the stream
        // with one pointer.
        for (int i = count; i >= 2; i--) {
            Views.HAND.send(event(down, MotionEvent.ACTION_POINTER_UP | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i, dx, dy));
        }
        Views.HAND.send(event(down, MotionEvent.ACTION_UP, 1, dx, dy));
        Hosts.settle();
    }

    private static MotionEvent event(long down, int action, int count, float dx, float dy) {
        float[][] points = new float[count][];
        // Finger i starts at (600 + 60i + dx, 400 + dy); two fingers begin at (600, 400) and (660,
        // 400).
        for (int i = 0; i < count; i++) points[i] = new float[] {600 + i * 60 + dx, 400 + dy};
        return motion(down, action, points);
    }

    private static MotionEvent motion(long down, int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal array positions, and fingers only join or leave at the end, so
            // each finger keeps its id across the stream.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Event time is read again on each call, so the looper idles between events advance it;
        // precision is 1 and meta state, buttons, device, edge flags, source and flags are zero.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void swipesAfterRestingFingersChangeTheVolumeAndTapsStillReachTheApp() throws Exception {
        // The fake system must be in place before the service starts.
        FakeSystem.install();
        gestureService();
        // Resting longer than a tap, the fingers were handed to the app, which the gesture then cancels.
        fingers(2, 0, -200, 150);
        // 5 plus two steps from the upward swipe gives 7; the tap then gives 8 and a second swipe
        // gives 10.
        assertEquals(7, volume(7));
        assertTrue(FakeSystem.called("injectInputEvent[ACTION_CANCEL]"));
        tapVolumeUp();
        assertEquals(8, volume(8));
        fingers(2, 0, -200, 150);
        assertEquals(10, volume(10));
    }

    @Test
    public void withoutShizukuTheBandLeavesTapsToTheAppUntilShizukuStarts() throws Exception {
        // A null binder starts the test with Shizuku absent, so the tap still reaches the app: 5
        // becomes 6.
        Shizuku.onBinderReceived(null, app.getPackageName());
        gestureService();
        tapVolumeUp();
        assertEquals(6, volume(6));

        FakeSystem.install();
        Shizuku.onBinderReceived(Hosts.shizuku, app.getPackageName());
        // Idling lets the service react to the new binder before the swipe, which then takes 6 to
        // 8.
        ShadowLooper.idleMainLooper();
        fingers(2, 0, -200, 0);
        assertEquals(8, volume(8));
    }

    @Test
    public void theBandComesWhenShizukuIsAllowedWhileTheServiceRuns() throws Exception {
        FakeSystem.install();
        // Shizuku runs but has not granted access, so the tap reaches the app and volume goes from
        // 5 to 6.
        Hosts.shizuku.granted = false;
        gestureService();
        tapVolumeUp();
        assertEquals(6, volume(6));

        // A feature that needs Shizuku asks for it, and the user allows it in Shizuku's window.
        SplitScreenUtils.checkShizukuPermission(app);
        // Idling delivers the grant to the running service; the swipe then takes 6 to 8.
        ShadowLooper.idleMainLooper();
        fingers(2, 0, -200, 0);
        assertEquals(8, volume(8));
    }

    @Test
    public void bridgeValuesSteerTheFanGestureAndTheServiceLeavesNoWindow() throws Exception {
        FakeSystem.install();
        GestureFilterService service = gestureService();
        // Three fingers sliding 100 px to the right step the fan gesture; the overlay shows the
        // title and value 2.
        fingers(3, 100, 0, 0);
        Hosts.await(() -> service.overlay.valueView != null && "2".contentEquals(service.overlay.valueView.getText()));
        assertEquals("Обдув", service.overlay.titleView.getText().toString());
        assertEquals("2", service.overlay.valueView.getText().toString());

        // GInputBridge reports AUTO on and the comfort profile: the gesture steps the profile.
        app.sendBroadcast(new Intent(GestureFilterService.ACTION_INT_VALUE).putExtra("id", 268501504).putExtra("area", 1).putExtra("value", "1"));
        app.sendBroadcast(new Intent(GestureFilterService.ACTION_INT_VALUE).putExtra("id", 268567040).putExtra("area", 8)
                .putExtra("value", String.valueOf(GestureFilterService.FAN_LEVELS[1])));
        // Idling lets both broadcasts reach the service before the next gesture.
        ShadowLooper.idleMainLooper();
        fingers(3, 100, 0, 0);
        // From profile FAN_LEVELS[1], one step lands on index 2 in both the overlay label and the
        // vehicle value for area 8.
        Hosts.await(() -> GestureFilterService.FAN_LABELS[2].contentEquals(service.overlay.valueView.getText()));
        assertEquals(GestureFilterService.FAN_LABELS[2], service.overlay.valueView.getText().toString());
        assertEquals(GestureFilterService.FAN_LEVELS[2], Car.vehicle.getFunctionValue(268567040, 8));

        // Clearing the preference alone must stop the service, with no stop call from the test.
        prefs.edit().putBoolean("gestures_enabled", false).commit();
        assertEquals(GestureFilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroyed by hand and nulled so tearDown skips it; after that, no window may belong to
        // the service context or be its overlay panel.
        gestures.destroy();
        gestures = null;
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().stream()
                .allMatch(window -> window.getContext() != service && window != service.overlay.panel));
    }

    @Test
    public void fourFingerPinchGoesHome() throws Exception {
        FakeSystem.install();
        gestureService();
        long down = SystemClock.uptimeMillis();
        Views.HAND.send(pinch(down, MotionEvent.ACTION_DOWN, 1, 200));
        for (int i = 2; i <= 4; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Views.HAND.send(pinch(down, MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i, 200));
        }
        // Six moves shrink the radius by 30 px each, from 200 to 20.
        for (int step = 1; step <= 6; step++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Views.HAND.send(pinch(down, MotionEvent.ACTION_MOVE, 4, 200 - 30 * step));
        }
        // Waits for any activity start, then requires it to be HomeActivity.
        Hosts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Fingers on a circle of the given radius around one point of the band. */
    private static MotionEvent pinch(long down, int action, int count, float radius) {
        float[][] points = new float[count][];
        for (int i = 0; i < count; i++) {
            // Finger i sits at angle i × 90°, so four fingers lie right, below, left and above
            // (640, 340).
            points[i] = new float[] {640 + radius * (float) Math.cos(i * Math.PI / 2), 340 + radius * (float) Math.sin(i * Math.PI / 2)};
        }
        return motion(down, action, points);
    }

    @Test
    public void stockHomeIsRedirectedUnlessPaused() {
        prefs.edit().putBoolean("stock_home_redirect", true).commit();
        StockHomeRedirectService service = Robolectric.buildService(StockHomeRedirectService.class).create().get();
        // Called by hand because building the service does not connect it as an accessibility
        // service.
        service.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.launcher3");
        event.setClassName("com.android.launcher3.Launcher");
        event.setDisplayId(0);

        // While the pause deadline, on the elapsedRealtime clock, lies 5 s ahead, the launcher
        // window event starts nothing; at 0 it has passed, and the same event starts HomeActivity.
        StockHomeRedirectService.redirectPausedUntil = SystemClock.elapsedRealtime() + 5000L;
        service.onAccessibilityEvent(event);
        assertNull(shadowOf(app).getNextStartedActivity());

        StockHomeRedirectService.redirectPausedUntil = 0;
        service.onAccessibilityEvent(event);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
