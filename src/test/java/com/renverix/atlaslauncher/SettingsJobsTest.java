/*
 * Opens SettingsActivity on a chosen page and widget, clicks its controls by visible text, and
 * checks what ends up in preferences, started intents, toasts, broadcasts and the Car vehicle
 * fake. The helpers open, screen, click, slider and started are combined in every test; started
 * pops the next started activity, so each call uses up one intent. Document pickers are answered
 * by sending a result back to the activity, and pickDocument then waits for the toast from the
 * background read or write. checkActivities(true) makes intents with no handler fail, which covers
 * the unavailable branches.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import app.launcher.ClimateController;
import app.launcher.DensityActivity;
import app.launcher.SplitScreenUtils;
import com.ecarx.xui.adaptapi.car.Car;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsJobsTest extends JobTest {

    /**
     * Page and widget go in as extras; open(2, -12), for example, opens the clock page for widget
     * -12, whose keys end in that id.
     */
    private SettingsActivity open(int page, int widget) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("page", page).putExtra("widget", widget)).setup().get();
        Hosts.settle();
        return settings;
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void click(Activity activity, String text) {
        Views.click(Views.byText(screen(activity), text));
    }

    private static SeekBar slider(Activity activity, String description) {
        // First SeekBar whose content description matches; get() throws when none does, which
        // fails the test.
        return (SeekBar) Views.all(screen(activity)).stream()
                .filter(v -> v instanceof SeekBar && description.contentEquals(v.getContentDescription())).findFirst().get();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tabsSwitchAndAnOutOfRangeTabIsClamped() throws Exception {
        // Tab 7 lies past the last tab; opening stores 3 instead, and clicking the first tab
        // stores 0.
        prefs.edit().putInt("settings_tab", 7).commit();
        SettingsActivity settings = open(0, 0);
        assertEquals(3, prefs.getInt("settings_tab", -1));
        // The same text backups record under app, shown on the last tab.
        assertTrue(Views.shows(screen(settings), "1.0 (1)"));
        click(settings, "Фон");
        assertEquals(0, prefs.getInt("settings_tab", -1));
        assertTrue(Views.byText(screen(settings), "Выбрать видео").isShown());
    }

    @Test
    public void wallpaperFromBuiltInPickerVideoAndDefault() throws Exception {
        SettingsActivity settings = open(0, 0);
        click(settings, "Аврора");
        // Picking the first built-in wallpaper stores the URI that builtInWallpaperUri builds for
        // it.
        assertEquals(HomeActivity.builtInWallpaperUri(app, HomeActivity.builtInWallpapers[0]), prefs.getString("wallpaper", null));

        click(settings, "Выбрать видео");
        Uri video = Uri.fromFile(new File(app.getFilesDir(), "road.mp4"));
        // The picker's reply is sent back for the exact intent the click started.
        shadowOf(settings).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(video.toString(), prefs.getString("wallpaper_video", null));

        // The default lets the video and its file grant go and says what shows now.
        click(settings, "Вернуть стандартный фон");
        assertNull(prefs.getString("wallpaper", null));
        assertNull(prefs.getString("wallpaper_video", null));
        // Resetting also releases the persisted read grant, so no URI permissions remain.
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(Views.shows(screen(settings), "Изображение или анимация"));

        click(settings, "Выбрать изображение или анимацию");
        Intent pick = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri chosen = Uri.fromFile(new File(app.getFilesDir(), "sea.png"));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen.toString(), prefs.getString("wallpaper", null));

        // From here, an intent with no handler fails, so the video button shows the unavailable
        // toast instead of starting a picker.
        shadowOf(app).checkActivities(true);
        click(settings, "Выбрать видео");
        assertEquals("Выбор файла недоступен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideshowIntervalIsStoredAndShown() throws Exception {
        SettingsActivity settings = open(0, 0);
        ((CompoundButton) Views.byText(screen(settings), "Менять фон")).setChecked(true);
        assertTrue(prefs.getBoolean("wallpaper_slideshow", false));
        click(settings, "Минуты");
        SeekBar interval = slider(settings, "Интервал смены фона");
        // The listener is called as if dragged; progress 4 is stored as 5 and shown as an interval
        // of 5 minutes.
        shadowOf(interval).getOnSeekBarChangeListener().onProgressChanged(interval, 4, true);
        assertEquals(5, prefs.getInt("wallpaper_slideshow_interval", 0));
        assertTrue(Views.shows(screen(settings), "Раз в 5 минут"));
    }

    @Test
    public void paletteChangeIsSavedAndAnnounced() throws Exception {
        SettingsActivity settings = open(0, 0);
        // The third palette is chosen by its name; the index 2 is saved and a THEME_CHANGED
        // broadcast goes out.
        Views.click(Views.byText(screen(settings), SplitScreenUtils.paletteNames[2]));
        assertEquals(2, prefs.getInt("gee_accent_palette", 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.geely.geelauncher.THEME_CHANGED".equals(i.getAction())));
    }

    @Test
    public void drawerChoiceIsSaved() throws Exception {
        SettingsActivity settings = open(0, 0);
        click(settings, "Рабочий стол");
        click(settings, "Открывать: встроенный каталог");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1, the second entry of the chooser, stores that activity's component as
        // drawer_activity.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("com.salat.gbinder/com.salat.gbinder.AppLauncher", prefs.getString("drawer_activity", null));
    }

    @Test
    public void androidScreensOpenOrReportTheyAreMissing() throws Exception {
        SettingsActivity settings = open(0, 0);
        click(settings, "Система");
        // The label with two spaces and an arrow must match exactly for byText to find it.
        click(settings, "Настройки устройства  ↗");
        assertEquals("android.settings.SETTINGS", started().getAction());
        click(settings, "Открыть ADB-команды");
        assertEquals(ShellConsoleActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(app).checkActivities(true);
        // With checkActivities on, the HOME settings intent has no handler, so only a toast
        // appears.
        click(settings, "Настройки HOME в Android  ↗");
        assertEquals("Настройки HOME недоступны", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bulkGrantGivesEveryUserAppItsPermissionsThroughShizuku() throws Exception {
        SettingsActivity settings = open(0, 0);
        click(settings, "Система");
        click(settings, "Выдать права всем приложениям");
        // Without the fake system, the first click finds no Shizuku and only shows a toast.
        assertEquals("Shizuku не запущен", ShadowToast.getTextOfLatestToast());

        Hosts.installApp(app, "com.example.camera", "Camera");
        // The app requests exactly CAMERA, so one grant for user 0 shows up in the fake system's
        // call log and the toast counts one app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.camera").requestedPermissions =
                new String[] {"android.permission.CAMERA"};
        FakeSystem.install();
        click(settings, "Выдать права всем приложениям");
        Hosts.await(() -> "Готово: 1 приложений".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FakeSystem.called("grantRuntimePermission[com.example.camera, android.permission.CAMERA, 0]"));
        assertEquals("Готово: 1 приложений", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetLayoutForgetsWidgetsAndRestartsHome() throws Exception {
        // A stored layout exists, so the test proves reset removes the key entirely rather than
        // emptying it.
        prefs.edit().putString("widgets", "[{\"id\":-2}]").commit();
        SettingsActivity settings = open(0, 0);
        click(settings, "Система");
        click(settings, "Сбросить расположение карточек");
        assertFalse(prefs.contains("widgets"));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void cabinSensorOffsetMovesTheSetPointsEachStepAndStopsAtTheLimit() throws Exception {
        // Areas 1 and 4 start at 22 and 21 under the same id, and the stored offset starts at 3.
        Car.vehicle.setFunctionValue(ClimateController.FUNC_DEF_TEMPERATURE, Integer.MIN_VALUE, 1);
        Car.vehicle.setCustomizeFunctionValue(268828928, 1, 22f);
        Car.vehicle.setCustomizeFunctionValue(268828928, 4, 21f);
        Car.vehicle.setCustomizeFunctionValue(268829440, Integer.MIN_VALUE, 16f);
        Car.vehicle.setCustomizeFunctionValue(268829184, Integer.MIN_VALUE, 28f);
        prefs.edit().putFloat("climate_temp_offset", 3f).commit();
        SettingsActivity settings = open(0, 0);
        click(settings, "Система");
        // Two presses bring the offset from 3 to 4 and both set points up by 1 in all; + is then
        // disabled.
        click(settings, "+");
        click(settings, "+");
        assertEquals(4f, prefs.getFloat("climate_temp_offset", 0f), 0f);
        assertEquals(23f, Car.vehicle.getCustomizeFunctionValue(268828928, 1), 0f);
        assertEquals(22f, Car.vehicle.getCustomizeFunctionValue(268828928, 4), 0f);
        assertFalse(Views.byText(screen(settings), "+").isEnabled());
    }

    /** The document picker answers with the file; the settings screen then reads or writes it on its thread. */
    private void pickDocument(SettingsActivity settings, File file) throws Exception {
        // Toasts are counted first, so the wait only ends on a toast shown after this pick.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(settings).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Hosts.await(() -> ShadowToast.shownToastCount() > toasts);
    }

    private void restore(SettingsActivity settings, File file) throws Exception {
        click(settings, "Загрузить из файла");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hosts.settle();
        pickDocument(settings, file);
    }

    @Test
    public void backupIsWrittenAndRestored() throws Exception {
        // Two values that differ from the later ones are saved, so the restore is visible.
        prefs.edit().putBoolean("drawer_labels", false).putString("widgets", "[{\"id\":-2},{\"id\":5}]").commit();
        SettingsActivity settings = open(0, 0);
        click(settings, "Система");
        click(settings, "Сохранить в файл");
        File file = new File(app.getFilesDir(), "backup.json");
        pickDocument(settings, file);
        assertEquals("Резервная копия сохранена", ShadowToast.getTextOfLatestToast());
        String backup = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The text must hold the format marker and the app version with this exact spacing after
        // the colon.
        assertTrue(backup.contains("geelauncher-backup") && backup.contains("\"app\": \"1.0 (1)\""));

        // After the restore, drawer_labels is false again and widgets holds only the -2 entry; the
        // id 5 entry does not come back.
        prefs.edit().putBoolean("drawer_labels", true).putString("widgets", "[]").commit();
        restore(settings, file);
        assertFalse(prefs.getBoolean("drawer_labels", true));
        assertEquals("[{\"id\":-2}]", prefs.getString("widgets", null));
    }

    @Test
    public void notABackupIsRefused() throws Exception {
        File file = new File(app.getFilesDir(), "notes.json");
        // Valid JSON but with another format value.
        Files.write(file.toPath(), "{\"format\":\"notes\"}".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putBoolean("drawer_labels", false).commit();
        SettingsActivity settings = open(0, 0);
        click(settings, "Система");
        restore(settings, file);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Это не резервная копия"));
        // The refused file leaves drawer_labels at its earlier false.
        assertFalse(prefs.getBoolean("drawer_labels", true));
    }

    @Test
    public void dockPageAddsAFavourite() throws Exception {
        Hosts.installApp(app, "com.example.music", "Music");
        SettingsActivity settings = open(1, 0);
        // The fullwidth plus and two spaces are part of the label.
        click(settings, "＋  Добавить приложение");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        // The single installed app is stored as a JSON array of package/activity with an escaped
        // slash.
        assertEquals("[\"com.example.music\\/com.example.music.Main\"]", prefs.getString("favorites", null));
    }

    @Test
    public void clockPageStoresTheStyleOfThatClock() throws Exception {
        SettingsActivity settings = open(2, -12);
        ((CompoundButton) Views.byText(screen(settings), "Показывать дату")).setChecked(false);
        // Widget -12 gets its own key, clock_date-12, while the shared clock_date keeps its
        // default true.
        assertFalse(prefs.getBoolean("clock_date-12", true));
        assertTrue(prefs.getBoolean("clock_date", true));
    }

    @Test
    public void shadePageTurnsATileOff() throws Exception {
        SettingsActivity settings = open(5, 0);
        String before = prefs.getString("shade_tiles_car", null);
        // Unchecks whichever tile comes first; the test only requires that the stored string
        // changes.
        CompoundButton first = (CompoundButton) Views.all(screen(settings)).stream()
                .filter(v -> v instanceof CompoundButton && ((CompoundButton) v).isChecked()).findFirst().get();
        first.setChecked(false);
        assertTrue(prefs.contains("shade_tiles_car"));
        assertFalse(prefs.getString("shade_tiles_car", "").equals(before));
    }

    @Test
    public void switcherPageHidesAnApp() throws Exception {
        Hosts.installApp(app, "com.example.music", "Music");
        SettingsActivity settings = open(6, 0);
        // The switch is labelled with the app name and starts checked, meaning the app is shown.
        CompoundButton toggle = (CompoundButton) Views.byText(screen(settings), "Music");
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        assertTrue(prefs.getString("switcher_hidden", "").contains("com.example.music"));
    }

    @Test
    public void settingsScaleIsAppliedWhenTheFingerLifts() throws Exception {
        SettingsActivity settings = open(0, 0);
        SeekBar scale = slider(settings, "Масштаб");
        SeekBar.OnSeekBarChangeListener listener = shadowOf(scale).getOnSeekBarChangeListener();
        scale.setProgress(18);
        // The listener is called with fromUser true, as a drag would; the label reads 1.8× while
        // the applied scale stays 15.
        listener.onProgressChanged(scale, 18, true);
        Views.byText(screen(settings), "1.8×");
        assertEquals(15, DensityActivity.getUiScale(app));
        // Only lifting the finger stores 18 as ui_scale.
        listener.onStopTrackingTouch(scale);
        assertEquals(18, prefs.getInt("ui_scale", 0));
    }
}
