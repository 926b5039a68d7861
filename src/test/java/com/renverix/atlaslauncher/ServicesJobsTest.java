package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ServicesJobsTest extends JobTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The gesture service as HomeActivity starts it when gestures are switched on. */
    private GestureFilterService gestureService() {
        prefs.edit().putBoolean("gestures_enabled", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        while (!GestureFilterService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(GestureFilterService.class, started).create().startCommand(0, 1).get();
    }

    /** A touch of several fingers moving together by (dx, dy), as the gesture band sees it. */
    private static void fingers(View band, int count, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        band.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, 0, 0));
        for (int i = 2; i <= count; i++) {
            band.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i, 0, 0));
        }
        band.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, count, dx / 2, dy / 2));
        band.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, count, dx, dy));
        band.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, count, dx, dy));
    }

    private static MotionEvent event(long down, int action, int count, float dx, float dy) {
        float[][] points = new float[count][];
        for (int i = 0; i < count; i++) points[i] = new float[] {600 + i * 60 + dx, 300 + dy};
        return motion(down, action, points);
    }

    private static MotionEvent motion(long down, int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void twoFingersUpRaiseVolumeAndThreeSidewaysShowTheFanCard() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        GestureFilterService service = gestureService();
        fingers(service.inputFilter.window, 2, 0, -200);
        Hosts.settle();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        fingers(service.inputFilter.window, 3, 100, 0);
        Hosts.settle();
        assertEquals("Обдув", service.overlay.titleView.getText().toString());
        assertEquals("2", service.overlay.valueView.getText().toString());
    }

    @Test
    public void fourFingerPinchGoesHome() throws Exception {
        GestureFilterService service = gestureService();
        View band = service.inputFilter.window;
        long down = SystemClock.uptimeMillis();
        band.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 200));
        for (int i = 2; i <= 4; i++) {
            band.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i, 200));
        }
        band.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 4, 20));
        Hosts.settle();
        Intent home = shadowOf(app).getNextStartedActivity();
        while (home != null && !HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /** Fingers on a circle of the given radius around one point. */
    private static MotionEvent pinch(long down, int action, int count, float radius) {
        float[][] points = new float[count][];
        for (int i = 0; i < count; i++) {
            points[i] = new float[] {640 + radius * (float) Math.cos(i * Math.PI / 2), 300 + radius * (float) Math.sin(i * Math.PI / 2)};
        }
        return motion(down, action, points);
    }

    @Test
    public void stockHomeIsRedirectedUnlessPaused() {
        prefs.edit().putBoolean("stock_home_redirect", true).commit();
        StockHomeRedirectService service = Robolectric.buildService(StockHomeRedirectService.class).create().get();
        service.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.launcher3");
        event.setClassName("com.android.launcher3.Launcher");
        event.setDisplayId(0);

        StockHomeRedirectService.redirectPausedUntil = SystemClock.elapsedRealtime() + 5000L;
        service.onAccessibilityEvent(event);
        assertNull(shadowOf(app).getNextStartedActivity());

        StockHomeRedirectService.redirectPausedUntil = 0;
        service.onAccessibilityEvent(event);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
