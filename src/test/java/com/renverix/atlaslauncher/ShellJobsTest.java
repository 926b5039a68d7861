/*
 * Runs ShellConsoleActivity on its own or opened from settings, and checks its Shizuku status
 * line, preset and typed commands, and the output view. console builds the activity and settles
 * pending work. output polls until the exit-code marker appears, because commands run on the
 * console's own thread and their result is posted to the screen.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import rikka.shizuku.Shizuku;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends JobTest {

    private ShellConsoleActivity console() throws Exception {
        ShellConsoleActivity console = Robolectric.buildActivity(ShellConsoleActivity.class).setup().get();
        Hosts.settle();
        return console;
    }

    /** Waits for the console's command thread, then lets its result reach the screen. */
    private static String output(ShellConsoleActivity console) throws Exception {
        // Up to 40 rounds of 100 ms, about 4 s; the text is returned even if the marker never
        // came, so the assertion shows what arrived.
        for (int i = 0; i < 40 && !console.outputView.getText().toString().contains("[код завершения"); i++) {
            Thread.sleep(100);
            Hosts.settle();
        }
        return console.outputView.getText().toString();
    }

    @Test
    public void consoleConnectsAfterShizukuGrantsAccess() throws Exception {
        ShellConsoleActivity console = console();
        // The base fixture has Shizuku running and granted; the status names this process's uid.
        assertEquals("Shizuku подключён · UID " + android.os.Process.myUid(), console.statusView.getText().toString());
    }

    @Test
    public void withoutShizukuTheConsoleOffersToConnect() throws Exception {
        // A null binder makes Shizuku absent, so the console offers to connect.
        Shizuku.onBinderReceived(null, app.getPackageName());
        ShellConsoleActivity console = console();
        assertTrue(console.statusView.getText().toString().startsWith("Shizuku не запущен"));
        assertTrue(Views.shows(console.getWindow().getDecorView(), "Подключить к Shizuku"));
    }

    @Test
    public void consoleOpenedAgainFromSettingsAfterClosingRunsItsPresets() throws Exception {
        // Two rounds of opening from settings, closing and destroying show that a console started
        // after an earlier one was destroyed still runs its presets.
        for (int opening = 0; opening < 2; opening++) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    new Intent(app, SettingsActivity.class).putExtra("page", 0)).setup().get();
            Views.click(Views.byText(settings.getWindow().getDecorView(), "Система"));
            Views.click(Views.byText(settings.getWindow().getDecorView(), "Открыть ADB-команды"));
            ActivityController<ShellConsoleActivity> opened =
                    Robolectric.buildActivity(ShellConsoleActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            Hosts.settle();
            ShellConsoleActivity console = opened.get();
            Views.click(Views.byText(console.getWindow().getDecorView(), "Сведения о ГУ"));
            String text = output(console);
            assertTrue(text.contains("$ Сведения о ГУ"));
            assertTrue(text.contains("uid="));
            Views.click(Views.byText(console.getWindow().getDecorView(), "Закрыть"));
            assertTrue(console.isFinishing());
            // Takes the finished console through the rest of its lifecycle before the next round
            // opens another.
            opened.pause().stop().destroy();
            Hosts.settle();
        }
    }

    @Test
    public void ownCommandRunsAfterConfirmationAndAnEmptyOneIsRefused() throws Exception {
        ShellConsoleActivity console = console();
        Views.click(Views.byText(console.getWindow().getDecorView(), "Выполнить…"));
        // An empty input is refused with a toast and no dialog.
        assertEquals("Введите команду", ShadowToast.getTextOfLatestToast());
        console.commandInput.setText("echo привет; exit 3");
        Views.click(Views.byText(console.getWindow().getDecorView(), "Выполнить…"));
        // A typed command runs only after the dialog is confirmed; its output line is followed
        // directly by exit code 3.
        Views.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(output(console).contains("привет\n[код завершения 3]"));
        Views.click(Views.byText(console.getWindow().getDecorView(), "Очистить"));
        assertEquals("", console.outputView.getText().toString());
    }
}
