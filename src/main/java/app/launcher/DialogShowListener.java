/*
 * Attaches the positive-button handler once the dialog is shown, since AlertDialog creates its
 * buttons only then.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.renverix.atlaslauncher.SettingsActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final SettingsActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final DispatchRunnable listener;

    public DialogShowListener(SettingsActivity activity, AlertDialog dialog, EditText input, DispatchRunnable listener) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.listener = listener;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // A listener set directly on the button replaces the dialog's own handling, so the dialog
        // does not close by itself; the click goes to ActionListener in mode 1 with the input and
        // callback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionListener(activity, this.input, this.listener, dialog, 1));
    }
}
