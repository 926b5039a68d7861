package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import app.launcher.ShellCommandProxy;
import app.launcher.ShellCommandService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        for (int i = 0; i < 40 && !console.outputView.getText().toString().contains("[код завершения"); i++) {
            Thread.sleep(100);
            Hosts.settle();
        }
        return console.outputView.getText().toString();
    }

    @Test
    public void consoleConnectsAfterShizukuGrantsAccess() throws Exception {
        ShellConsoleActivity console = console();
        assertTrue(Hosts.shizuku.granted);
        assertEquals("Shizuku подключён · UID " + android.os.Process.myUid(), console.statusView.getText().toString());
    }

    @Test
    public void withoutShizukuTheConsoleOffersToConnect() throws Exception {
        Shizuku.onBinderReceived(null, app.getPackageName());
        ShellConsoleActivity console = console();
        assertTrue(console.statusView.getText().toString().startsWith("Shizuku не запущен"));
        assertTrue(Views.shows(console.getWindow().getDecorView(), "Подключить к Shizuku"));
    }

    @Test
    public void presetRunsAndShowsItsOutput() throws Exception {
        ShellConsoleActivity console = console();
        Views.click(Views.byText(console.getWindow().getDecorView(), "Сведения о ГУ"));
        String text = output(console);
        assertTrue(text.contains("$ Сведения о ГУ"));
        assertTrue(text.contains("uid="));
    }

    @Test
    public void ownCommandRunsAfterConfirmationAndAnEmptyOneIsRefused() throws Exception {
        ShellConsoleActivity console = console();
        Views.click(Views.byText(console.getWindow().getDecorView(), "Выполнить…"));
        assertEquals("Введите команду", ShadowToast.getTextOfLatestToast());
        console.commandInput.setText("echo привет");
        Views.click(Views.byText(console.getWindow().getDecorView(), "Выполнить…"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(output(console).contains("привет\n[код завершения 0]"));
        Views.click(Views.byText(console.getWindow().getDecorView(), "Очистить"));
        assertEquals("", console.outputView.getText().toString());
    }

    @Test
    public void userServiceRunsCommandsWithTheCallersLimits() throws Exception {
        ShellCommandProxy proxy = new ShellCommandProxy();
        proxy.remote = new ShellCommandService();
        assertEquals("hi\n[код завершения 3]", proxy.runCommand("echo hi; exit 3"));
        assertEquals(100, ShellCommandService.run("head -c 500 /dev/zero | tr '\\\\0' x", 15000, 100).indexOf('['));
        assertEquals("[остановлена через 0 с]", ShellCommandService.run("sleep 5", 200, 100));
    }
}
