package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.launcher.MediaPanel;
import app.launcher.OverlayManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MediaPanelJobsTest extends JobTest {

    @Before
    public void setUp() {
        prefs.edit().putString("widgets", "[{\"id\":-8,\"x\":0,\"y\":0,\"w\":960,\"h\":480,\"page\":0}]").commit();
    }

    private MediaPanel panel() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Hosts.settle();
        return (MediaPanel) home.widgetViews.get(-8);
    }

    /** Waits out the media center's connect thread and the panel's delayed work. */
    private static void settle(long millis) throws Exception {
        Hosts.settle();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void sourceTabsSwitchTheMediaCenter() throws Exception {
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Bluetooth"));
        settle(100);
        assertEquals("bt", prefs.getString("media_source", null));
        assertEquals(2, Hosts.mediaCenter.source);
        Views.click(Views.byText(panel, "CarPlay"));
        settle(100);
        assertEquals(7, Hosts.mediaCenter.source);
    }

    @Test
    public void playingOneSourcePausesTheOthers() throws Exception {
        FakeSession other = new FakeSession(app, "com.example.music", PlaybackState.STATE_PLAYING);
        FakeSession murglar = new FakeSession(app, "com.badmanners.murglar2", PlaybackState.STATE_PAUSED);
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Murglar"));
        panel.playPauseButton.performClick();
        assertTrue(other.calls.contains("pause"));
        assertTrue(murglar.calls.contains("play"));
    }

    @Test
    public void murglarQueueShowsCoversAndPlaysTheChosenTrack() throws Exception {
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        File file = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FakeSession murglar = new FakeSession(app, "com.badmanners.murglar2", PlaybackState.STATE_PAUSED)
                .queue("Track", Uri.fromFile(file));
        prefs.edit().putString("media_source", "com.badmanners.murglar2").commit();
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Очередь"));
        View row = Views.byText(panel.overlayView, "Track");
        ImageView art = (ImageView) Views.all((View) row.getParent().getParent()).stream()
                .filter(v -> v instanceof ImageView).findFirst().get();
        Hosts.await(() -> art.getDrawable() != null);
        assertNotNull(art.getDrawable());
        Views.click(row);
        assertTrue(murglar.calls.contains("skipToQueueItem"));
    }

    @Test
    public void murglarLibraryOpensThePlayerInAWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        FakeSystem.install();
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Murglar"));
        Views.click(Views.byText(panel, "Мои треки"));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPanel.MURGLAR_ACTIVITY, player.getComponent());
        assertEquals(MediaPanel.MURGLAR_ACTIVITY.flattenToString(), prefs.getString("window_app", null));
        assertTrue(OverlayManager.menuPanel != null);
        OverlayManager.hideOverlays();
    }

    @Test
    public void yandexRadioStartsItsAppWhenItHasNoSession() throws Exception {
        Hosts.installApp(app, "ru.yandex.mobile.fmradio", "Радио");
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Яндекс Радио"));
        assertEquals("ru.yandex.mobile.fmradio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Views.click(Views.byText(panel, "Включить"));
        assertEquals("ru.yandex.mobile.fmradio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void radioFavouriteCardsReorderByDrag() throws Exception {
        new FakeSession(app, "ru.yandex.mobile.fmradio", PlaybackState.STATE_PAUSED)
                .queue("A", null).queue("B", null).queue("C", null);
        prefs.edit().putString("radio_favorites", "A\nB").putString("media_source", "ru.yandex.mobile.fmradio").commit();
        MediaPanel panel = panel();
        View card = Views.byText(panel.queueList, "A");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 240, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240, 50, 0));
        assertEquals("B\nA", prefs.getString("radio_favorites", null));
    }

    @Test
    public void fmScansTunesAndMarksFavourites() throws Exception {
        prefs.edit().putString("media_source", "fm").commit();
        MediaPanel panel = panel();
        // On opening, the panel tunes the idle tuner to the saved frequency, which also searches.
        Hosts.await(() -> Hosts.mediaCenter.frequency > 0);
        settle(1500);
        Hosts.mediaCenter.receive(1, 101700, "Radio One");
        Hosts.mediaCenter.receive(1, 102500, "Jazz");
        assertFalse(Views.shows(panel, "Jazz"));
        Views.click(Views.byText(panel, "↻  Скан"));
        for (int i = 0; i < 10 && !Views.shows(panel, "Jazz"); i++) settle(4500);
        Views.click(Views.byText(panel, "Jazz"));
        settle(1000);
        assertEquals(102500, Hosts.mediaCenter.frequency);
        assertEquals(102500, prefs.getInt("fm_frequency", 0));
        View jazzTile = Views.all(panel).stream().filter(v -> v instanceof android.widget.TextView
                && "Jazz".contentEquals(((android.widget.TextView) v).getText()) && Views.shows((View) v.getParent(), "☆"))
                .map(v -> (View) v.getParent()).findFirst().get();
        Views.click(Views.byText(jazzTile, "☆"));
        settle(100);
        assertTrue(prefs.getStringSet("fm_favorites", null).contains("1:102500"));
        assertTrue(Hosts.mediaCenter.favourites.containsKey("1:102500"));
    }
}
