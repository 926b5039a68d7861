/*
 * Opens HomeActivity with one saved media widget and works its MediaPanel: source tabs, play and
 * pause across sessions, the queue overlay, the app window, radio favourites and the FM tuner.
 * FakeSession objects provide media sessions and record the calls the panel makes on them.
 * Hosts.mediaCenter records what reaches the media center. Preferences written before panel()
 * decide which source the panel opens on. The helper settle(millis) also moves the main looper's
 * clock forward, so delayed posts become due.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import app.launcher.MediaPanel;
import app.launcher.OverlayManager;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The media tile as a person resized it to the board's full height. The queue row needs the six
 * rows that the 1280x720 dp screen at 1.5 density (1920x1080 px) gives; at mdpi the bars' fixed
 * pixels leave five, and the panel hides the row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class MediaPanelJobsTest extends JobTest {

    @Before
    public void setUp() {
        // Widget id -8 is the one panel() looks up. At hdpi, 960x576 is the board's full height in
        // pixels.
        prefs.edit().putString("widgets", "[{\"id\":-8,\"x\":0,\"y\":0,\"w\":960,\"h\":576,\"page\":0}]").commit();
    }

    private MediaPanel panel() throws Exception {
        // No intent is given, so this is a plain launch. The widget comes from the "widgets"
        // preference written in setUp.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Hosts.settle();
        return (MediaPanel) home.widgetViews.get(-8);
    }

    /** Waits out the media center's connect thread and the panel's delayed work. */
    private static void settle(long millis) throws Exception {
        Hosts.settle();
        // The 200 ms sleep gives the media center's connect thread time to finish before the clock
        // is advanced.
        Thread.sleep(200);
        // This moves the looper clock forward by millis, so callbacks posted with a delay of up to
        // that long run now.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void sourceTabsSwitchTheMediaCenter() throws Exception {
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Bluetooth"));
        settle(100);
        // The tab saves its choice under "media_source" and also switches the media center.
        assertEquals("bt", prefs.getString("media_source", null));
        assertEquals(2, Hosts.mediaCenter.source);
    }

    @Test
    public void playingOneSourcePausesTheOthers() throws Exception {
        FakeSession other = new FakeSession(app, "com.example.music", PlaybackState.STATE_PLAYING);
        FakeSession murglar = new FakeSession(app, "com.badmanners.murglar2", PlaybackState.STATE_PAUSED);
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Murglar"));
        Views.click(panel.playPauseButton);
        // Only the session that was playing is paused, and the chosen one is told to play. Both
        // calls come from a single play press.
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
        // An 8x8 PNG in the files dir gives the queue item a cover URI that can be decoded
        // locally.
        FakeSession murglar = new FakeSession(app, "com.badmanners.murglar2", PlaybackState.STATE_PAUSED)
                .queue("Track", Uri.fromFile(file));
        // Saved before panel() so the panel opens on this source and its queue tab is there.
        prefs.edit().putString("media_source", "com.badmanners.murglar2").commit();
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Очередь"));
        View row = Views.byText(panel.overlayView, "Track");
        // The cover sits two levels above the title, beside it in the same row, so the search
        // starts at the grandparent.
        ImageView art = (ImageView) Views.all((View) row.getParent().getParent()).stream()
                .filter(v -> v instanceof ImageView).findFirst().get();
        // Covers load on a worker, so the drawable appears only after waiting.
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
        // The started component is also saved as "window_app", the same key that
        // SplitScreenUtils.openInWindow sets in the overlay tests.
        assertEquals(MediaPanel.MURGLAR_ACTIVITY.flattenToString(), prefs.getString("window_app", null));
        assertTrue(OverlayManager.menuPanel != null);
        // OverlayManager keeps its views in statics, so they are removed here so later tests do
        // not see them.
        OverlayManager.hideOverlays();
    }

    @Test
    public void yandexRadioStartsItsAppWhenItHasNoSession() throws Exception {
        // The app is installed but has no FakeSession, so the panel has no session to send
        // commands to.
        Hosts.installApp(app, "ru.yandex.mobile.fmradio", "Радио");
        MediaPanel panel = panel();
        Views.click(Views.byText(panel, "Яндекс Радио"));
        assertEquals("ru.yandex.mobile.fmradio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Views.click(Views.byText(panel, "Включить"));
        // getNextStartedActivity removed the first launch, so this checks a second launch made by
        // the play button.
        assertEquals("ru.yandex.mobile.fmradio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void radioFavouriteCardsReorderByDrag() throws Exception {
        new FakeSession(app, "ru.yandex.mobile.fmradio", PlaybackState.STATE_PAUSED)
                .queue("A", null).queue("B", null).queue("C", null);
        // Favourites are stored as one newline-separated string of titles, in display order.
        prefs.edit().putString("radio_favorites", "A\nB").putString("media_source", "ru.yandex.mobile.fmradio").commit();
        MediaPanel panel = panel();
        View card = Views.byText(panel.queueList, "A");
        while (!card.isLongClickable()) card = (View) card.getParent();
        int[] at = Views.center(card);
        long down = Views.down(at[0], at[1]);
        // Holding the finger down for one second turns the press into a long press before any
        // movement.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Ten moves of 21 px take the finger 210 px right in steps, so the drag follows the
        // finger. The card for A ends past B, and the saved order becomes B then A.
        for (int i = 1; i <= 10; i++) Views.move(down, at[0] + 21 * i, at[1]);
        Views.up(down, at[0] + 210, at[1]);
        assertEquals("B\nA", prefs.getString("radio_favorites", null));
    }

    @Test
    public void radioStationPickerPlaysTheTappedStation() throws Exception {
        File cover = new File(app.getFilesDir(), "jazz.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Jazz has a cover and Rock has none, so the picker is tried both with and without
        // artwork.
        FakeSession radio = new FakeSession(app, "ru.yandex.mobile.fmradio", PlaybackState.STATE_PAUSED)
                .queue("Rock", null).queue("Jazz", Uri.fromFile(cover));
        prefs.edit().putString("media_source", "ru.yandex.mobile.fmradio").commit();
        MediaPanel panel = panel();
        for (String station : new String[] {"Rock", "Jazz"}) {
            // Calls are cleared each round, so the assertion checks the station tapped in this
            // round.
            radio.calls.clear();
            Views.click(Views.byText(panel.queueList, "Избранное"));
            // The picker is a dialog in its own window, so the station is found in the latest
            // dialog's decor view and not in the panel.
            Views.click(Views.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), station));
            assertTrue(radio.calls.contains("skipToQueueItem"));
        }
        // No activity was started, so the stations played through the session alone.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fmScansTunesAndMarksFavourites() throws Exception {
        prefs.edit().putString("media_source", "fm").commit();
        MediaPanel panel = panel();
        // On opening, the panel tunes the idle tuner to the saved frequency, which also searches.
        Hosts.await(() -> Hosts.mediaCenter.frequency > 0);
        settle(1500);
        // receive(...) feeds stations as the tuner would report them. The first argument and the
        // frequency later form the favourite key "1:102500".
        Hosts.mediaCenter.receive(1, 101700, "Radio One");
        Hosts.mediaCenter.receive(1, 102500, "Jazz");
        // A station that is only received is not listed until a scan is run.
        assertFalse(Views.shows(panel, "Jazz"));
        Views.click(Views.byText(panel, "↻  Скан"));
        // The scan runs in long delayed steps, so each round moves the clock 4500 ms. The loop
        // gives up after ten rounds, and the click below then fails.
        for (int i = 0; i < 10 && !Views.shows(panel, "Jazz"); i++) settle(4500);
        Views.click(Views.byText(panel, "Jazz"));
        settle(1000);
        assertEquals(102500, Hosts.mediaCenter.frequency);
        assertEquals(102500, prefs.getInt("fm_frequency", 0));
        // "Jazz" may appear more than once. Only the tile whose parent also shows the star is the
        // list entry, so that parent is taken as the tile.
        View jazzTile = Views.all(panel).stream().filter(v -> v instanceof android.widget.TextView
                && "Jazz".contentEquals(((android.widget.TextView) v).getText()) && Views.shows((View) v.getParent(), "☆"))
                .map(v -> (View) v.getParent()).findFirst().get();
        Views.click(Views.byText(jazzTile, "☆"));
        settle(100);
        assertTrue(prefs.getStringSet("fm_favorites", null).contains("1:102500"));
        // The favourite is saved both in preferences and in the media center, under the same key.
        assertTrue(Hosts.mediaCenter.favourites.containsKey("1:102500"));
    }
}
