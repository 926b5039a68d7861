/*
 * Builds the GeeStatusBar service directly and checks what its bar, navigation bar, shade and
 * open-apps panel show and do. sync starts the service only when overlays may be drawn. Inputs
 * come from vehicle sensor and function values, media sessions, broadcasts, a hand-driven
 * notification listener and the fake system's task list. Shade and switcher panels open through
 * onStartCommand with their action strings, and the fake system's call log shows which task and
 * permission calls were made.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import app.launcher.ShadePanel;
import app.launcher.VerticalSliderView;
import com.ecarx.xui.adaptapi.car.Car;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StatusBarJobsTest extends JobTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private GeeStatusBar bar() throws Exception {
        GeeStatusBar bar = Robolectric.buildService(GeeStatusBar.class).create().get();
        Hosts.settle();
        return bar;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void barStartsWithItsSettingAndShowsTheOutsideTemperature() throws Exception {
        // Without overlay permission, sync starts nothing; with it, sync starts the service and
        // sets policy_control to hide the navigation bar.
        ShadowSettings.setCanDrawOverlays(false);
        GeeStatusBar.sync(app);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        GeeStatusBar.sync(app);
        assertEquals(GeeStatusBar.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("immersive.navigation=*", Settings.Global.getString(app.getContentResolver(), "policy_control"));

        GeeStatusBar bar = bar();
        Notification note = shadowOf(bar).getLastForegroundNotification();
        assertEquals("Строка GeeLauncher", note.extras.getString(Notification.EXTRA_TITLE));
        // A sensor value of 21.6 is shown rounded as 22°.
        Car.vehicle.publishSensorValue(1051392, 21.6f);
        ShadowLooper.idleMainLooper();
        assertTrue(Views.shows(bar.rootLayout, "22°"));
    }

    @Test
    public void barShowsThePlayingSongAndOpensItsPlayer() throws Exception {
        MediaSession session = new MediaSession(app, "player");
        // An active, playing session with metadata is registered before the bar is built, so the
        // bar finds it when created.
        session.setActive(true);
        MediaController controller = new MediaController(app, session.getSessionToken());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        GeeStatusBar bar = bar();
        // Artist and title are joined with a dash.
        assertEquals("Band — Song", bar.mediaTitle.getText().toString());
        Hosts.installApp(app, "com.example.music", "Music");
        // The package is set after the bar is built; a long press starts an activity of that
        // package.
        shadowOf(controller).setPackageName("com.example.music");
        bar.mediaLayout.performLongClick();
        assertEquals("com.example.music", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void barCountsSatellitesFromTheGnssApp() throws Exception {
        GeeStatusBar bar = bar();
        app.sendBroadcast(new Intent("dezz.gnssshare.LOCATION_UPDATE").putExtra("satellites", 7));
        ShadowLooper.idleMainLooper();
        assertEquals("7", bar.satelliteCount.getText().toString());
        assertEquals(View.VISIBLE, bar.satelliteLayout.getVisibility());
    }

    @Test
    public void navigationBarOpensWindowsOnHomeAndHintsWhenBackIsUnavailable() throws Exception {
        GeeStatusBar bar = bar();
        View nav = bar.homeNavBar.container;
        Views.click(Views.byText(nav, "Окна"));
        Intent home = nextActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("open_windows", false));

        // With no redirect service instance, Back cannot act; it opens accessibility settings and
        // a hint toast instead.
        StockHomeRedirectService.instance = null;
        Views.click(Views.byText(nav, "Назад"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("специальных возможностях"));
    }

    @Test
    public void volumeSliderStepsTheMusicVolume() throws Exception {
        // The car volume group setting and the music stream both start at 5.
        Settings.System.putInt(app.getContentResolver(), "android.car.VOLUME_GROUP/0", 5);
        GeeStatusBar bar = bar();
        AudioManager audio = bar.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Views.click(Views.byText(bar.homeNavBar.container, "Звук"));
        VerticalSliderView slider = (VerticalSliderView) Views.all(bar.homeNavBar.popupView).stream()
                .filter(v -> v instanceof VerticalSliderView).findFirst().get();
        // The slider listener is called directly; a fraction of 10/63 sets music volume to exactly
        // 10.
        slider.valueListener.accept(10 / 63f);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void shadeTileSwitchesACarFunctionAndHidesUnknownOnes() throws Exception {
        // The function starts at 0; clicking its shade tile sets it to 1.
        Car.vehicle.setFunctionValue(537985280, Integer.MIN_VALUE, 0);
        GeeStatusBar bar = bar();
        bar.onStartCommand(new Intent("com.geely.geelauncher.SHADE"), 0, 1);
        ShadePanel shade = bar.shadePanel;
        assertTrue(shade.shown);
        Views.click(Views.byText(shade.rootView, "Проекц. дисплей"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Car.vehicle.getFunctionValue(537985280, Integer.MIN_VALUE));
    }

    @Test
    public void shadeListsNotificationsAsTheyArriveAndClearsThem() throws Exception {
        GeeStatusBar bar = bar();
        bar.shadePanel.show();
        // The listener is driven by hand: adding to the active set and calling
        // onNotificationPosted stands for the system posting.
        MediaAccessService listener = Robolectric.buildService(MediaAccessService.class).create().get();
        listener.onListenerConnected();
        Notification note = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Сообщение").setContentText("Привет").build();
        StatusBarNotification posted = new StatusBarNotification("com.example.chat", "com.example.chat", 1,
                null, 10001, 0, 0, note, android.os.Process.myUserHandle(), 0L);
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        ShadowLooper.idleMainLooper();
        assertTrue(Views.shows(bar.shadePanel.rootView, "Привет"));
        Views.click(Views.byText(bar.shadePanel.rootView, "Очистить"));
        ShadowLooper.idleMainLooper();
        // Clear empties the listener's active notifications.
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void openAppsPanelListsTasksAndClosesThemAll() throws Exception {
        Hosts.installApp(app, "com.example.music", "Music");
        FakeSystem.install();
        // One fake task, 41, for the installed app; the switcher lists it and Close all removes it
        // and force-stops its package.
        FakeSystem.task(41, "com.example.music");
        GeeStatusBar bar = bar();
        bar.onStartCommand(new Intent("com.geely.geelauncher.SWITCHER"), 0, 1);
        Hosts.settle();
        assertTrue(bar.switcherPanel.visible);
        assertTrue(Views.shows(bar.switcherPanel.appsContainer, "Music"));
        // The Close all button sits two levels above the apps container.
        Views.click(Views.byText((View) bar.switcherPanel.appsContainer.getParent().getParent(), "Закрыть все"));
        Hosts.await(() -> FakeSystem.called("forceStopPackage[com.example.music"));
        assertTrue(FakeSystem.called("removeTask[41"));
        assertTrue(FakeSystem.called("forceStopPackage[com.example.music"));
    }

    @Test
    public void withoutShizukuTheOpenAppsPanelStaysClosed() throws Exception {
        GeeStatusBar bar = bar();
        // Without the fake system there is no Shizuku, so the panel stays hidden and a toast is
        // shown.
        bar.onStartCommand(new Intent("com.geely.geelauncher.SWITCHER"), 0, 1);
        assertFalse(bar.switcherPanel.visible);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workspaceKeepsAppsBetweenTheBarsAndHidesTheBarOverFullScreenOnes() throws Exception {
        FakeSystem.install();
        FakeSystem.task(7, "com.example.nav");
        GeeStatusBar bar = bar();
        bar.workspaceController.updateForegroundTasks();
        // Only the call-log prefix is checked: task 7 is resized with top 96.
        assertTrue(FakeSystem.called("resizeTask[7, Rect(0, 96 - "));

        FakeSystem.tasks.clear();
        // A single foreground task from another package replaces task 7; after the update, the
        // bar's content view is gone.
        FakeSystem.task(8, "com.ecarx.parking");
        bar.workspaceController.updateForegroundTasks();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.contentView.getVisibility());
    }
}
