/*
 * Exercises the home screen end to end under Robolectric, with native graphics on a 1280×720
 * landscape mdpi screen. Each test seeds preferences such as the widget layout JSON, starts the
 * home activity and lets it settle. It then acts through simulated touches, clicks by visible
 * text, and clock or looper advances. Finally it checks views, stored preferences, started
 * intents, toasts and the fake car, media and system services. Layouts are JSON arrays of objects
 * holding an id, a pixel position and size, and a page; the built-in tiles used here have negative
 * ids. The controller of the last start is kept so a test can recreate the activity and check what
 * survives.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.launcher.ClimateController;
import app.launcher.MediaPanel;
import app.launcher.SplitScreenUtils;
import app.launcher.WeatherWidget;
import com.ecarx.xui.adaptapi.car.Car;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends JobTest {
    /**
     * Set by every start() so that a test can recreate the activity it began.
     */
    private ActivityController<HomeActivity> controller;

    private HomeActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    private HomeActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Hosts.settle();
        return controller.get();
    }

    /** Edit mode as a person enters it: a finger held still on an empty spot of the desk. */
    private static void holdToEdit(HomeActivity home) {
        // The touch is held for one second of looper time before it lifts, long enough to count as
        // a long press rather than a tap.
        long down = Views.down(1000, 150);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Views.up(down, 1000, 150);
        assertTrue(home.editingWidgets);
    }

    /** «Добавить виджет», then the picker's tile with this title. */
    private static void addFromPicker(HomeActivity home, String title) throws Exception {
        Views.click(Views.byText(home.getWindow().getDecorView(), "Добавить виджет"));
        Hosts.settle();
        Views.click(Views.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title));
    }

    private String widgetIds() throws Exception {
        // Gives the ids in stored order, space-separated; a missing preference reads as an empty
        // array and gives the empty string.
        JSONArray array = new JSONArray(prefs.getString("widgets", "[]"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) ids.append(array.getJSONObject(i).getInt("id")).append(' ');
        return ids.toString().trim();
    }

    private File picture(String name, int color) throws Exception {
        // 64×36 so that the loaded wallpaper can be recognised by its 64-pixel width.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void desktopsSwipeOnlyWithMorePages() throws Exception {
        prefs.edit().putBoolean("multiple_desktop_pages", true).putString("widgets",
                "[{\"id\":-2,\"x\":0,\"y\":0,\"w\":384,\"h\":192,\"page\":0},"
                        + "{\"id\":-4,\"x\":0,\"y\":0,\"w\":288,\"h\":96,\"page\":1}]").commit();
        HomeActivity home = start();
        // Tiles on pages 0 and 1 give two desks, and a swipe from x 900 to x 200 moves forward to
        // page 1.
        assertEquals(2, home.pages.size());
        Views.drag(900, 300, 200, 300);
        assertEquals(1, home.currentPage);

        prefs.edit().putBoolean("multiple_desktop_pages", false).commit();
        Hosts.settle();
        // With the setting off the desks collapse to one, and the same swipe leaves the first desk
        // showing.
        assertEquals(1, home.pages.size());
        Views.drag(900, 300, 200, 300);
        assertEquals(0, home.currentPage);
    }

    @Test
    public void longPressEntersEditModeAndDragMovesTile() throws Exception {
        prefs.edit().putString("widgets", "[{\"id\":-2,\"x\":0,\"y\":0,\"w\":384,\"h\":192,\"page\":0}]").commit();
        HomeActivity home = start();
        holdToEdit(home);

        // The tile starts at 0,0 with size 384×192; dragged by 400,200 it is stored at 384,192,
        // not at the raw offset.
        int[] tile = Views.center(home.pages.get(0).getChildAt(0));
        Views.drag(tile[0], tile[1], tile[0] + 400, tile[1] + 200);
        Hosts.settle();
        assertTrue(prefs.getString("widgets", "").contains("\"x\":384,\"y\":192"));

        // A cancelled drag goes back to where it started.
        tile = Views.center(home.pages.get(0).getChildAt(0));
        // A cancel after a 300-pixel move must leave x at the 384 of the last completed drag.
        long down = Views.down(tile[0], tile[1]);
        Views.move(down, tile[0] + 300, tile[1]);
        Views.HAND.send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, tile[0] + 300, tile[1], 0));
        assertEquals(384, home.widgetItems.get(0).x);

        Views.click(Views.byText(home.getWindow().getDecorView(), "Готово"));
        assertFalse(home.editingWidgets);
    }

    @Test
    public void editModeCrossRemovesATileOfTheFirstRow() throws Exception {
        prefs.edit().putString("widgets", "[{\"id\":-2,\"x\":0,\"y\":0,\"w\":384,\"h\":192,\"page\":0}]").commit();
        HomeActivity home = start();
        holdToEdit(home);
        Views.click(Views.byText(home.pages.get(0), "✕"));
        assertEquals("", widgetIds());
        // No dialog appears, so the cross removes the tile without asking.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tileHeldAtTheEdgeMovesToTheNextDesk() throws Exception {
        prefs.edit().putBoolean("multiple_desktop_pages", true)
                .putString("widgets", "[{\"id\":-4,\"x\":0,\"y\":0,\"w\":288,\"h\":96,\"page\":0}]").commit();
        HomeActivity home = start();
        holdToEdit(home);
        // Edit mode offers a second desk although every tile is on page 0.
        assertEquals(2, home.pages.size());
        int[] tile = Views.center(home.pages.get(0).getChildAt(0));
        long down = Views.down(tile[0], tile[1]);
        // x 1270 is within 10 pixels of the right edge of the 1280-pixel-wide screen. Held there
        // for 600 ms, the board turns to the next desk, and lifting drops the tile on page 1.
        Views.move(down, 1270, tile[1]);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, home.currentPage);
        Views.up(down, 1270, tile[1]);
        Hosts.settle();
        assertTrue(prefs.getString("widgets", "").contains("\"page\":1"));
    }

    @Test
    public void pickerAddsBuiltInAndAppWidgets() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.notes", "com.example.notes.NotesWidget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = "com.example.notes";
        info.providerInfo.nonLocalizedLabel = "Notes";
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.minWidth = 180;
        info.minHeight = 90;
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        HomeActivity home = start();
        // This test stores no layout, and the desk starts with tiles -2 and -3.
        assertEquals("-2 -3", widgetIds());

        // The host hands out id 7 to the next bound app widget, so Notes is stored as 7 while the
        // built-in volume tile takes -4.
        shadowOf(home.widgetHost).setAppWidgetIdToAllocate(7);
        holdToEdit(home);
        addFromPicker(home, "Громкость");
        assertEquals("-2 -3 -4", widgetIds());
        addFromPicker(home, "Notes");
        assertEquals("-2 -3 -4 7", widgetIds());
        // A second dock is refused.
        addFromPicker(home, "Док приложений");
        assertEquals("Док уже добавлен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dockLaunchesFavouriteAndReloadsAppsWhenItIsGone() throws Exception {
        Hosts.installApp(app, "com.example.music", "Music");
        // Favourites are a JSON array of package/class strings.
        prefs.edit().putString("favorites", "[\"com.example.music/com.example.music.Main\"]").commit();
        HomeActivity home = start();
        Views.click(Views.byText(home.dockRow, "Music"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.music.Main", launched.getComponent().getClassName());

        // From here unresolvable launches fail, so clicking the uninstalled app shows the failure
        // toast, and after settling the dock drops it.
        shadowOf(app).checkActivities(true);
        Hosts.uninstallApp(app, "com.example.music");
        Views.click(Views.byText(home.dockRow, "Music"));
        assertEquals("Не удалось открыть Music", ShadowToast.getTextOfLatestToast());
        Hosts.settle();
        assertFalse(Views.shows(home.dockRow, "Music"));
    }

    @Test
    public void moveFromTheMenuDragsTheIconWithoutOpeningTheMenuAgain() throws Exception {
        Hosts.installApp(app, "com.example.music", "Music");
        Hosts.installApp(app, "com.example.nav", "Nav");
        prefs.edit().putString("favorites", "[\"com.example.music/com.example.music.Main\",\"com.example.nav/com.example.nav.Main\"]").commit();
        HomeActivity home = start();
        int[] music = Views.center(Views.byText(home.dockRow, "Music"));
        long down = Views.down(music[0], music[1]);
        // A one-second hold on Music opens its menu, and choosing the move entry lets the next
        // touch drag the icon.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Views.up(down, music[0], music[1]);
        Views.click(Views.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Переместить"));

        // The drag takes longer than a long press.
        int[] nav = Views.center(Views.byText(home.dockRow, "Nav"));
        down = Views.down(music[0], music[1]);
        // Sixty small steps carry the finger from Music to Nav, so the dock sees one continuous
        // drag.
        for (int i = 1; i <= 60; i++) Views.move(down, music[0] + (nav[0] - music[0]) * i / 60f, music[1]);
        Views.up(down, nav[0], nav[1]);
        Hosts.settle();
        // Dropping Music on Nav makes Nav the first favourite, and the menu must not have come
        // back.
        assertEquals("com.example.nav/com.example.nav.Main", new JSONArray(prefs.getString("favorites", "")).get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wallpaperShowsChosenImageAndToastsWhenItCannotLoad() throws Exception {
        prefs.edit().putString("wallpaper", Uri.fromFile(picture("red.png", Color.RED)).toString()).commit();
        HomeActivity home = start();
        // An intrinsic width of 64 is the saved bitmap's width, so the file itself is shown; the
        // same image is also held in SplitScreenUtils.backgroundBitmap.
        assertEquals(64, home.wallpaperView.getDrawable().getIntrinsicWidth());
        assertTrue(SplitScreenUtils.backgroundBitmap != null);

        // Pointing the preference at a file that was never written makes the load fail with a
        // toast.
        prefs.edit().putString("wallpaper", Uri.fromFile(new File(app.getFilesDir(), "missing.png")).toString()).commit();
        Hosts.settle();
        assertEquals("Не удалось загрузить фон", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideshowMovesToNextLoadableImage() throws Exception {
        String first = Uri.fromFile(picture("a.png", Color.RED)).toString();
        String broken = Uri.fromFile(new File(app.getFilesDir(), "gone.png")).toString();
        String next = Uri.fromFile(picture("c.png", Color.BLUE)).toString();
        // The last change is set two minutes back, so a switch is due at start. The list holds
        // first, a missing file and next; the missing file is skipped, so next becomes both the
        // stored and the shown wallpaper.
        prefs.edit().putBoolean("wallpaper_slideshow", true).putInt("wallpaper_slideshow_unit", 1)
                .putInt("wallpaper_slideshow_interval", 1).putString("wallpaper", first)
                .putString("wallpaper_slideshow_images", new JSONArray(java.util.List.of(first, broken, next)).toString())
                .putLong("wallpaper_slideshow_changed_at", System.currentTimeMillis() - 120_000L).commit();
        HomeActivity home = start();
        Hosts.settle();
        assertEquals(next, prefs.getString("wallpaper", null));
        assertEquals(next, home.wallpaperUri);
    }

    @Test
    public void doubleTapHidesWidgetsWhichThenTakeNoTaps() throws Exception {
        Hosts.installApp(app, "com.example.music", "Music");
        prefs.edit().putBoolean("hide_widgets_double_tap", true)
                .putString("favorites", "[\"com.example.music/com.example.music.Main\"]").commit();
        HomeActivity home = start();
        // The clock first moves ten seconds, then two taps come one second apart, too far apart to
        // count as a double tap. The third tap follows the second with no time passing, so it
        // hides the widgets and the hidden state is saved.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Views.tap(1000, 150);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Views.tap(1000, 150);
        assertFalse(home.widgetsHidden);
        Views.tap(1000, 150);
        assertTrue(home.widgetsHidden);
        assertTrue(prefs.getBoolean("widgets_hidden", false));

        // The hidden dock starts nothing; the tap is the first of the pair that shows the widgets again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Views.click(Views.byText(home.dockRow, "Music"));
        assertNull(shadowOf(app).getNextStartedActivity());
        Views.tap(1000, 150);
        assertFalse(home.widgetsHidden);
    }

    @Test
    public void windowsDialogOpensPresetsAndNewWindowPicker() throws Exception {
        ComponentName nav = Hosts.installApp(app, "com.example.nav", "Nav");
        ComponentName music = Hosts.installApp(app, "com.example.music", "Music");
        // A preset saved for Nav and Music is listed as Nav + Music when the start intent asks for
        // the windows dialog.
        SplitScreenUtils.savePreset(app, nav, music);
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).putExtra("open_windows", true));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Views.shows(dialog, "Nav + Music"));
        Views.click(Views.byText(dialog, "Новое окно"));
        // The dialog's new-window entry starts the drawer in new_window mode.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(AllAppsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("new_window", picker.getStringExtra("mode"));
    }

    @Test
    public void clusterBrightnessFollowsTheScreen() throws Exception {
        prefs.edit().putBoolean("cluster_brightness_follows_screen", true).commit();
        start();
        // After four seconds of looper time the mirrored value reads 8, and raising the screen
        // brightness to 255 must bring it to 15.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ClimateController.getInstance(app);
        assertEquals(8f, Car.vehicle.getCustomizeFunctionValue(688063744, Integer.MIN_VALUE), 0f);
        Hosts.power.setScreenBrightness(255);
        ShadowLooper.idleMainLooper();
        assertEquals(15f, Car.vehicle.getCustomizeFunctionValue(688063744, Integer.MIN_VALUE), 0f);
    }

    @Test
    public void bootIsReportedOnceToTheDimService() throws Exception {
        start();
        assertEquals(1, Hosts.dimKey.bootReports);
        // Recreating the activity must not report boot a second time.
        controller.recreate();
        Hosts.settle();
        assertEquals(1, Hosts.dimKey.bootReports);
    }

    @Test
    public void emptyDeskOffersThePickerAndTheAddedClockStays() throws Exception {
        prefs.edit().putString("widgets", "[]").commit();
        HomeActivity home = start();
        // An empty layout must show the hint at a real height, not merely mark it visible.
        assertTrue(home.emptyHint.isShown() && home.emptyHint.getHeight() > 0);
        addFromPicker(home, "Часы");
        assertEquals("-2", widgetIds());
        // After recreate the clock is still entry -2 and its page holds views, so the stored tile
        // is restored.
        controller.recreate();
        Hosts.settle();
        assertEquals(-2, controller.get().widgetItems.get(0).index);
        assertTrue(controller.get().pages.get(0).getChildCount() > 0);
    }

    @Test
    public void volumeWidgetRaisesMusicVolume() throws Exception {
        prefs.edit().putString("widgets", "[{\"id\":-4,\"x\":0,\"y\":0,\"w\":288,\"h\":96,\"page\":0}]").commit();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Music volume 5, raised once through the tile, must read 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        HomeActivity home = start();
        Views.click(Views.byText(home.widgetBoard, "Прибавить громкость"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void connectivityWidgetTogglesWifi() throws Exception {
        prefs.edit().putString("widgets", "[{\"id\":-5,\"x\":0,\"y\":0,\"w\":384,\"h\":96,\"page\":0}]").commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is off first so that the tile shows its off label, and one click turns it on.
        wifi.setWifiEnabled(false);
        HomeActivity home = start();
        Views.click(Views.byText(home.widgetBoard, "Wi-Fi: Выкл"));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void newSideMarginMovesTheTilesOntoTheNarrowerGrid() throws Exception {
        // The tile spans x 768 to 1152, and Bluetooth is off so that the tile shows its off label.
        // After the side margin changes, the tile must still lie wholly on screen and answer a
        // click.
        prefs.edit().putString("widgets", "[{\"id\":-5,\"x\":768,\"y\":0,\"w\":384,\"h\":96,\"page\":0}]").commit();
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().disable();
        HomeActivity home = start();
        prefs.edit().putInt("widget_side_margin", 2).commit();
        Hosts.settle();
        View bluetooth = Views.byText(home.widgetBoard, "Bluetooth: Выкл");
        Rect shown = new Rect();
        bluetooth.getGlobalVisibleRect(shown);
        assertEquals(bluetooth.getWidth(), shown.width());
        Views.click(bluetooth);
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void weatherTileShowsStoredForecast() throws Exception {
        // The current hour in UTC, written in the forecast's timestamp format, so the cached entry
        // counts as the present hour.
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:00:00'Z'", java.util.Locale.ROOT) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }}.format(new java.util.Date());
        // A single entry at 6.2 degrees, which the tile shows rounded and signed as +6°.
        String body = "{\"properties\":{\"timeseries\":[{\"time\":\"" + now + "\",\"data\":{\"instant\":{\"details\":"
                + "{\"air_temperature\":6.2}},\"next_1_hours\":{\"summary\":{\"symbol_code\":\"clearsky_day\"}}}}]}}";
        prefs.edit().putString("weather_cache", body).putString("weather_place", "Казань")
                .putLong("weather_fetched_at", System.currentTimeMillis())
                .putString("widgets", "[{\"id\":-9,\"x\":0,\"y\":0,\"w\":768,\"h\":288,\"page\":0}]").commit();
        HomeActivity home = start();
        WeatherWidget weather = (WeatherWidget) home.widgetViews.get(-9);
        assertEquals("+6°", weather.temperatureText.getText().toString());
        assertEquals("Казань", weather.placeText.getText().toString());
    }

    @Test
    public void pickerPlacesTheClimatePanelWithAllItsRows() throws Exception {
        prefs.edit().putString("widgets", "[]").commit();
        HomeActivity home = start();
        addFromPicker(home, "Климат и сиденья");
        // Each control is checked by reading its vehicle value before the click and expecting a
        // different value after it.
        int auto = Car.vehicle.getFunctionValue(268501504, 1);
        Views.click(Views.byText(home.widgetBoard, "AUTO"));
        assertNotEquals(auto, Car.vehicle.getFunctionValue(268501504, 1));
        int seat = Car.vehicle.getFunctionValue(268763648, 1);
        Views.click(Views.byText(home.widgetBoard, "Подогрев"));
        assertNotEquals(seat, Car.vehicle.getFunctionValue(268763648, 1));
    }

    @Test
    public void pickerPlacesTheMediaPanelWithItsControls() throws Exception {
        // A paused session from the chosen media source gives the panel a controller to drive. The
        // play button must be wholly visible, and its click must reach the session as play.
        FakeSession murglar = new FakeSession(app, "com.badmanners.murglar2", PlaybackState.STATE_PAUSED);
        prefs.edit().putString("widgets", "[]").putString("media_source", "com.badmanners.murglar2").commit();
        HomeActivity home = start();
        addFromPicker(home, "Сейчас играет");
        View play = ((MediaPanel) home.widgetViews.get(-8)).playPauseButton;
        Rect shown = new Rect();
        play.getGlobalVisibleRect(shown);
        assertEquals(play.getHeight(), shown.height());
        Views.click(play);
        assertTrue(murglar.calls.contains("play"));
    }

    @Test
    public void outsideTemperatureTileFollowsTheSensor() throws Exception {
        prefs.edit().putString("widgets", "[{\"id\":-7,\"x\":0,\"y\":0,\"w\":384,\"h\":192,\"page\":0}]").commit();
        HomeActivity home = start();
        // Readings are rounded: 12.3 shows as 12° and -2.6 as -3°, with no plus sign on positives
        // here.
        Car.vehicle.publishSensorValue(1051392, 12.3f);
        ShadowLooper.idleMainLooper();
        assertTrue(Views.shows(home.widgetBoard, "12°"));
        Car.vehicle.publishSensorValue(1051392, -2.6f);
        ShadowLooper.idleMainLooper();
        assertTrue(Views.shows(home.widgetBoard, "-3°"));
    }

    @Test
    public void anotherVideoReplacesThePlayingOne() throws Exception {
        // Every source reports a 1000 ms duration with no preparation delay, so the one-byte files
        // prepare as videos.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File first = new File(app.getFilesDir(), "a.mp4");
        File second = new File(app.getFilesDir(), "b.mp4");
        Files.write(first.toPath(), new byte[] {1});
        Files.write(second.toPath(), new byte[] {2});
        prefs.edit().putString("wallpaper_video", Uri.fromFile(first).toString()).commit();
        HomeActivity home = start();
        // The surface appears once the view is drawn in hardware, as on the car.
        SurfaceTexture surface = new SurfaceTexture(false);
        home.videoView.setSurfaceTexture(surface);
        home.videoView.onSurfaceTextureAvailable(surface, 1280, 720);
        // The player appears only after the surface callback, so the test waits for it before
        // keeping a reference.
        Hosts.await(() -> home.videoView.player != null);
        MediaPlayer playing = home.videoView.player;

        prefs.edit().putString("wallpaper_video", Uri.fromFile(second).toString()).commit();
        Hosts.await(() -> home.videoView.player != null && home.videoView.player != playing);
        // Switching the preference must end the first player and start a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(home.videoView.player).getState());
    }
}
