/*
 * Handles a button click with one of two behaviours chosen by `kind`, casting the four untyped
 * slots to whatever that behaviour needs. Kind 0 hides a ShadePanel, fires the notification's
 * content intent, and asks the MediaAccessService to cancel it when it is auto-cancel. Any other
 * kind reads a component name typed into a dialog, validates it, saves it to preferences, runs a
 * follow-up runnable and dismisses the dialog.
 */
package app.launcher;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;

import com.renverix.atlaslauncher.MediaAccessService;
import com.renverix.atlaslauncher.SettingsActivity;

public final class ActionListener implements View.OnClickListener {
    public final int kind;
    /**
     * Each slot's type depends on `kind`, so a wrong combination passed to the constructor only
     * fails with ClassCastException when clicked.
     */
    public final Object owner, payload, target, extra;

    public ActionListener(Object owner, Object payload, Object target, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        Object owner = this.owner, payload = this.payload, target = this.target, extra = this.extra;
        switch (kind) {
            case 0: { // ShadePanel: open the notification's content intent
                ShadePanel panel = (ShadePanel) owner;
                Notification n = (Notification) payload;
                PendingIntent pi = n.contentIntent;
                // The panel is hidden even when the notification has no content intent.
                panel.hide();
                if (pi != null) {
                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                    // The cancel also happens when send threw CanceledException, since that
                    // exception is swallowed above.
                    if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        String key = ((StatusBarNotification) extra).getKey();
                        ((MediaAccessService) target).cancelNotification(key);
                    }
                }
                break;
            }
            default: { // SettingsActivity drawer activity dialog
                SettingsActivity activity = (SettingsActivity) owner;
                EditText input = (EditText) payload;
                ComponentName cn =
                    ComponentName.unflattenFromString(input.getText().toString().trim());
                // unflattenFromString returns null without a '/', and input like "com.foo/" leaves
                // an empty class name; both keep the dialog open and show the format hint.
                if (cn == null || cn.getPackageName().isEmpty() || cn.getClassName().isEmpty()) {
                    input.setError("Формат: package.name/.ActivityName");
                } else {
                    // The flattened form expands a leading-dot class, so "com.foo/.Main" is stored
                    // as "com.foo/com.foo.Main".
                    activity.prefs.edit().putString("drawer_activity", cn.flattenToString()).apply();
                    ((DispatchRunnable) target).run();
                    ((AlertDialog) extra).dismiss();
                }
                break;
            }
        }
    }
}
