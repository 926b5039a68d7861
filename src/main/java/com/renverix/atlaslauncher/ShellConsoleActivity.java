/*
 * Runs shell commands through a Shizuku user service and shows their output. onCreate builds the
 * whole screen in code, registers the permission listener and then calls connectShizuku.
 * connectShizuku checks the binder, then the permission, then binds the service, and stops at the
 * first step that is not ready. Preset buttons and the input field lead to runCommand, which needs
 * shellSession to be set and queues each command on a single-thread executor. Output builds up in
 * outputView up to a fixed character cap, and onDestroy undoes the listener registration, the
 * binding and the executor.
 */
package com.renverix.atlaslauncher;

import android.content.ComponentName;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.launcher.BlurredBackdropDrawable;
import app.launcher.DensityActivity;
import app.launcher.DispatchRunnable;
import app.launcher.IShellCommandExecutor;
import app.launcher.MultiActionTask;
import app.launcher.ShellCommandService;
import app.launcher.ShellConsoleTask;
import app.launcher.ShellKeyListener;
import app.launcher.ShizukuConnection;
import app.launcher.SplitScreenUtils;

import rikka.shizuku.Shizuku;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShellConsoleActivity extends DensityActivity {
    /**
     * The connection object handed to bindUserService.
     */
    public final ShizukuConnection serviceConnection = new ShizukuConnection(this);
    /**
     * Bound to the main looper, so work posted through it may touch views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued commands run strictly in submission order and never in
     * parallel, always off the main thread.
     */
    public final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Null until a session is available; runCommand refuses to run while it is null.
     */
    public IShellCommandExecutor shellSession;
    public Shizuku.UserServiceArgs userServiceConfig;
    /**
     * Set before bindUserService so repeated connectShizuku calls do not bind twice, and cleared
     * on failure so a retry can bind again; onDestroy unbinds only while it is set.
     */
    public boolean serviceBinding;
    public TextView statusView;
    public TextView outputView;
    public ScrollView outputScroll;
    public EditText commandInput;
    public final ShellKeyListener binderListener = new ShellKeyListener(this);
    /**
     * Each row is {button label, command}, and the whole row is passed to the button's runnable.
     */
    public static final String[][] presetCommands = {
            {"Сведения о ГУ",
                    "id; getprop ro.build.version.release; getprop ro.build.version.sdk; "
                            + "getprop ro.build.fingerprint; wm size; wm density; uptime"},
            {"Топ процессов", "top -b -n 1 -m 20"},
            {"Сеть", "dumpsys connectivity; dumpsys wifi"},
            {"Пользовательские пакеты", "pm list packages -3"},
            {"Экран и плотность", "wm size; wm density; dumpsys display | head -n 80"}
    };

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        SplitScreenUtils.applyTheme(this);
        userServiceConfig = new Shizuku.UserServiceArgs(new ComponentName(this, ShellCommandService.class))
                .daemon(false).tag("GeeLauncherShellConsole").processNameSuffix("gee_shell_console");
        // Every onCreate registration must be matched by the removal in onDestroy.
        Shizuku.addRequestPermissionResultListener(binderListener);
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(SplitScreenUtils.floatDpToPx(this, 26.0F), SplitScreenUtils.floatDpToPx(this, 18.0F),
                SplitScreenUtils.floatDpToPx(this, 26.0F), SplitScreenUtils.floatDpToPx(this, 22.0F));
        outer.setBackground(new BlurredBackdropDrawable());
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = SplitScreenUtils.createTextView(this, "ADB-команды", 30.0F, SplitScreenUtils.idleTextColor, true);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        TextView close = SplitScreenUtils.createActionLabel(this, "Закрыть", 18.0F, new ShellConsoleTask(this, 0));
        close.setPadding(SplitScreenUtils.floatDpToPx(this, 18.0F), SplitScreenUtils.floatDpToPx(this, 12.0F),
                SplitScreenUtils.floatDpToPx(this, 18.0F), SplitScreenUtils.floatDpToPx(this, 12.0F));
        header.addView(close);
        outer.addView(header);
        statusView = SplitScreenUtils.createTextView(this, "Подключение к Shizuku…", 17.0F,
                SplitScreenUtils.accentColor, false);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = SplitScreenUtils.floatDpToPx(this, 10.0F);
        outer.addView(statusView, statusParams);
        ScrollView content = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the scrolling page take all the space left below the
        // header and the status line.
        outer.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        ViewGroup presetCard = SplitScreenUtils.createCard(this);
        presetCard.addView(SplitScreenUtils.createTitle(this, "Диагностика", 18.0F));
        TextView presetHint = SplitScreenUtils.createTextView(this,
                "Готовые команды только читают состояние ГУ.", 15.0F, SplitScreenUtils.accentColor, false);
        presetCard.addView(presetHint, createMarginParams(4));
        String[][] presets = presetCommands;
        int i = 0;
        // Fixed at 5, the number of rows in presetCommands, so rows added there stay hidden until
        // this changes.
        int count = 5;
        while (i < count) {
            String[] preset = presets[i];
            TextView button = SplitScreenUtils.createActionLabel(this, preset[0], 18.0F,
                    new DispatchRunnable(this, preset, 20));
            button.setPadding(SplitScreenUtils.floatDpToPx(this, 16.0F), SplitScreenUtils.floatDpToPx(this, 12.0F),
                    SplitScreenUtils.floatDpToPx(this, 16.0F), SplitScreenUtils.floatDpToPx(this, 12.0F));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = SplitScreenUtils.floatDpToPx(this, 8.0F);
            presetCard.addView(button, params);
            i++;
        }
        page.addView(presetCard);
        ViewGroup inputCard = SplitScreenUtils.createCard(this);
        inputCard.addView(SplitScreenUtils.createTitle(this, "Своя команда", 18.0F));
        TextView inputHint = SplitScreenUtils.createTextView(this,
                "Выполняется с правами Shizuku (обычно UID shell/ADB, не root). "
                        + "Команда может менять настройки и пакеты. Перед запуском будет подтверждение. "
                        + "Не запускайте незнакомые команды.",
                15.0F, SplitScreenUtils.accentColor, false);
        inputHint.setSingleLine(false);
        inputCard.addView(inputHint, createMarginParams(6));
        commandInput = new EditText(this);
        commandInput.setTextColor(SplitScreenUtils.idleTextColor);
        commandInput.setHintTextColor(SplitScreenUtils.accentSoftColor);
        commandInput.setHint("Например: dumpsys activity activities");
        commandInput.setTextSize(17.0F);
        commandInput.setTypeface(Typeface.MONOSPACE);
        commandInput.setGravity(Gravity.START | Gravity.TOP);
        commandInput.setMinLines(2);
        commandInput.setMaxLines(5);
        commandInput.setInputType(655361);
        commandInput.setPadding(SplitScreenUtils.floatDpToPx(this, 14.0F), SplitScreenUtils.floatDpToPx(this, 12.0F),
                SplitScreenUtils.floatDpToPx(this, 14.0F), SplitScreenUtils.floatDpToPx(this, 12.0F));
        commandInput.setBackground(SplitScreenUtils.createRoundedDrawable(SplitScreenUtils.dialogBackgroundColor,
                SplitScreenUtils.floatDpToPx(this, 16.0F)));
        inputCard.addView(commandInput, createMarginParams(10));
        TextView runButton = SplitScreenUtils.createActionLabel(this, "Выполнить…", 19.0F,
                new ShellConsoleTask(this, 1));
        runButton.setPadding(SplitScreenUtils.floatDpToPx(this, 20.0F), SplitScreenUtils.floatDpToPx(this, 12.0F),
                SplitScreenUtils.floatDpToPx(this, 20.0F), SplitScreenUtils.floatDpToPx(this, 12.0F));
        inputCard.addView(runButton, createMarginParams(10));
        page.addView(inputCard);
        ViewGroup outputCard = SplitScreenUtils.createCard(this);
        LinearLayout outputHeader = new LinearLayout(this);
        outputHeader.setGravity(Gravity.CENTER_VERTICAL);
        outputHeader.addView(SplitScreenUtils.createTitle(this, "Результат", 18.0F),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        TextView clear = SplitScreenUtils.createActionLabel(this, "Очистить", 16.0F,
                new ShellConsoleTask(this, 2));
        outputHeader.addView(clear);
        outputCard.addView(outputHeader);
        outputView = SplitScreenUtils.createTextView(this, "Здесь появятся вывод команды и код завершения.", 14.0F,
                SplitScreenUtils.accentColor, false);
        outputView.setTypeface(Typeface.MONOSPACE);
        outputView.setSingleLine(false);
        outputView.setTextIsSelectable(true);
        outputView.setGravity(Gravity.START | Gravity.TOP);
        outputView.setPadding(SplitScreenUtils.floatDpToPx(this, 12.0F), SplitScreenUtils.floatDpToPx(this, 12.0F),
                SplitScreenUtils.floatDpToPx(this, 12.0F), SplitScreenUtils.floatDpToPx(this, 12.0F));
        outputView.setBackground(SplitScreenUtils.createRoundedDrawable(SplitScreenUtils.dialogBackgroundColor,
                SplitScreenUtils.floatDpToPx(this, 14.0F)));
        outputScroll = new ScrollView(this);
        // Stretches the output text to the full fixed height even when there is little output.
        outputScroll.setFillViewport(true);
        outputScroll.addView(outputView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // A fixed 280 dp height gives the output its own scroll area nested inside the page's
        // scroll view.
        LinearLayout.LayoutParams outputParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SplitScreenUtils.floatDpToPx(this, 280.0F));
        outputParams.topMargin = SplitScreenUtils.floatDpToPx(this, 10.0F);
        outputCard.addView(outputScroll, outputParams);
        page.addView(outputCard);
        FrameLayout root = new FrameLayout(this);
        root.addView(outer);
        setContentView(root);
        // Called last, after statusView exists and is attached, so setStatus and addConnectButton
        // have something to work on.
        connectShizuku();
    }

    /**
     * Each call advances at most one stage and returns. For example, if Shizuku is running but
     * permission has not been granted, the call only sets the status and requests permission, so
     * binding needs a later call. Any RuntimeException in any stage ends in the same catch.
     */
    public final void connectShizuku() {
        try {
            if (!Shizuku.pingBinder()) {
                setStatus("Shizuku не запущен. Проверьте его приложение и нажмите «Подключить».");
                addConnectButton();
                return;
            }
            // A result other than 0 (PackageManager.PERMISSION_GRANTED) means access has not been
            // given yet.
            if (Shizuku.checkSelfPermission() != 0) {
                setStatus("Запрашиваю доступ GeeLauncher к Shizuku…");
                // The answer arrives through binderListener, registered in onCreate.
                Shizuku.requestPermission(82);
                return;
            }
            if (!serviceBinding) {
                setStatus("Запускаю консольный сервис…");
                serviceBinding = true;
                // Shizuku reuses the connection registered under the same tag. A RemoteException
                // comes back unchecked, so the single catch below handles status, logging and the
                // retry button.
                Shizuku.bindUserService(userServiceConfig, serviceConnection);
            }
        } catch (RuntimeException ex) {
            Log.e("GeeShell", "Shizuku connection failed", ex);
            serviceBinding = false;
            setStatus("Не удалось подключиться: " + ex.getClass().getSimpleName()
                    + (ex.getMessage() == null ? "" : " · " + ex.getMessage()));
            addConnectButton();
        }
    }

    /**
     * Adds a "connect" button under the status line. The tag lookup keeps it to one button,
     * however many times connecting fails. It returns quietly while statusView is missing or
     * detached, or when its parent is not a LinearLayout.
     */
    public final void addConnectButton() {
        if (statusView == null || statusView.getParent() == null) return;
        View parent = (View) statusView.getParent();
        if (!(parent instanceof LinearLayout)) return;
        LinearLayout layout = (LinearLayout) parent;
        if (layout.findViewWithTag("gee_shell_connect") != null) return;
        View button = SplitScreenUtils.createActionLabel(this, "Подключить к Shizuku", 16.0F,
                new ShellConsoleTask(this, 3));
        button.setTag("gee_shell_connect");
        layout.addView(button, createMarginParams(4));
    }

    /**
     * Builds full-width, wrap-content params whose top margin is given in dp. For example,
     * createMarginParams(10) sets topMargin to floatDpToPx(this, 10).
     */
    public final LinearLayout.LayoutParams createMarginParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = SplitScreenUtils.floatDpToPx(this, topDp);
        params.bottomMargin = SplitScreenUtils.floatDpToPx(this, -2);
        return params;
    }

    /**
     * Without a session the command is dropped, not queued: the status is updated and a reconnect
     * is attempted, so the user has to run it again. Otherwise the title and command are echoed
     * into the output before the worker is queued, so the echo always comes before that command's
     * own output.
     */
    public final void runCommand(String title, String command) {
        IShellCommandExecutor session = shellSession;
        if (session == null) {
            setStatus("Консоль пока не подключена.");
            connectShizuku();
            return;
        }
        appendOutput("\n$ " + title + "\n" + command + "\n");
        MultiActionTask worker = new MultiActionTask(this, session, command, 8);
        commandExecutor.execute(worker);
    }

    /**
     * Touches outputView directly, so it must be called on the main thread.
     */
    public final void appendOutput(String text) {
        String value = outputView.getText().toString() + text;
        // Keep only the last 32768 characters of output
        if (value.length() > 32768) {
            // Example: 32760 existing characters plus 20 new ones give 32780, and the substring
            // drops the first 12, leaving exactly 32768.
            value = value.substring(value.length() - 32768);
        }
        outputView.setText(value);
        // Posted to the view's message queue, so the task runs after this setText has been
        // applied.
        outputView.post(new ShellConsoleTask(this, 4));
    }

    /**
     * The null check covers calls made before onCreate has created statusView.
     */
    public final void setStatus(String text) {
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    @Override
    public final void onDestroy() {
        // Matches the addRequestPermissionResultListener call in onCreate, so the activity is not
        // kept alive after it is destroyed.
        Shizuku.removeRequestPermissionResultListener(binderListener);
        if (serviceBinding && userServiceConfig != null) {
            // A failed unbind is ignored so that the rest of teardown still runs.
            try {
                Shizuku.unbindUserService(userServiceConfig, null, true);
            } catch (RuntimeException ex) {}
        }
        // Interrupts a running command and discards queued ones, so no worker outlives the
        // activity's views.
        commandExecutor.shutdownNow();
        super.onDestroy();
    }
}
