/*
 * Runs the shell console screen's actions, picked by mode: finishing the screen, confirming and
 * submitting a command, clearing the output, connecting to Shizuku, and scrolling the output to
 * its end.
 */
package app.launcher;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.renverix.atlaslauncher.ShellConsoleActivity;

/** Actions of the shell console screen, chosen by mode. */
public final class ShellConsoleTask implements Runnable {
    public final int mode;
    public final ShellConsoleActivity activity;

    public ShellConsoleTask(ShellConsoleActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                    activity.finish();
                break;
            case 1:
                    // Leading and trailing whitespace is trimmed first, so input made only of
                    // spaces counts as empty.
                    final String cmd = activity.commandInput.getText().toString().trim();
                    if (cmd.isEmpty()) {
                        Toast.makeText(activity, "Введите команду", Toast.LENGTH_SHORT).show();
                    } else if (cmd.length() > 2000) {
                        Toast.makeText(activity, "Команда слишком длинная (максимум 2000 символов)", Toast.LENGTH_LONG).show();
                    } else {
                        // The command runs only from the positive button, through
                        // DialogClickListener mode 4 holding the trimmed text. The negative button
                        // has no listener and just closes the dialog.
                        new AlertDialog.Builder(activity)
                                .setTitle("Запустить свою команду?")
                                .setMessage("Она выполнится с правами текущего сервиса Shizuku, а не обязательно с root. "
                                        + "Команда может менять настройки, останавливать или удалять приложения.\n\n" + cmd)
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Выполнить", new DialogClickListener(activity, cmd, 4))
                                .show();
                    }
                break;
            case 2:
                    activity.outputView.setText("");
                break;
            case 3:
                    activity.connectShizuku();
                break;
            default:
                    // Scrolls the output to the bottom so the newest output is visible.
                    activity.outputScroll.fullScroll(View.FOCUS_DOWN);
        }
    }
}
