/*
 * Dialog-button handler that opens the system document picker for an openable JSON or plain-text
 * file. The chosen document comes back to the settings activity's onActivityResult under request
 * code 6.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.renverix.atlaslauncher.SettingsActivity;

/** Открывает системный выбор файла (JSON или текст). */
public final class OpenFileClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public OpenFileClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain"});
        try {
            this.activity.startActivityForResult(intent, 6);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, "Выбор файла недоступен", Toast.LENGTH_SHORT).show();
        }
    }
}
