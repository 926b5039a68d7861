/*
 * Handles a choice in a list or button dialog, with the mode picking the step. Mode 0 lists the
 * launchable activities of a chosen package in a second dialog. Mode 1 saves the picked activity
 * as the drawer's and runs a callback. Other modes join a Wi-Fi network with a typed password. The
 * meaning of payload and view changes with the mode.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.widget.EditText;
import android.widget.Toast;

import com.renverix.atlaslauncher.LinksActivity;
import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    /**
     * A list of package names in mode 0, a list of ComponentNames in mode 1, or a ScanResult
     * otherwise.
     */
    public final Object payload;
    /**
     * A DispatchRunnable in modes 0 and 1, an EditText otherwise.
     */
    public final Object view;

    public DialogChoiceListener(Activity activity, Object payload, Object view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity current = this.activity;
        switch (this.mode) {
            case 0:
                SettingsActivity activity = (SettingsActivity) current;
                String pkg = (String) ((ArrayList) payload).get(which);
                ArrayList components = new ArrayList();
                ArrayList labels = new ArrayList();
                try {
                    // Flag 1 is PackageManager.GET_ACTIVITIES; the activities array can be null
                    // for a package that declares none.
                    ActivityInfo[] activities = activity.getPackageManager().getPackageInfo(pkg, 1).activities;
                    if (activities != null) {
                        for (ActivityInfo info : activities) {
                            if (info.exported && info.enabled && info.applicationInfo.enabled) {
                                String permission = info.permission;
                                // An activity is offered only if it is exported, it and its app
                                // are enabled, and any permission it requires is granted to this
                                // app (0 is PERMISSION_GRANTED).
                                if (permission == null || activity.checkSelfPermission(permission) == 0) {
                                    components.add(new ComponentName(pkg, info.name));
                                    // Labels and components are added together, so a row index in
                                    // the next dialog picks the matching component.
                                    labels.add(((Object) info.loadLabel(activity.getPackageManager())) + "\n" + info.name);
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(activity, "Приложение больше не установлено", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (components.isEmpty()) {
                    Toast.makeText(activity, "Нет доступных для внешнего запуска Activity", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Activity для запуска");
                    String[] items = (String[]) labels.toArray(new String[0]);
                    // The next dialog's listener runs in mode 1 with the same callback, so the
                    // choice is saved and then the callback runs.
                    DialogChoiceListener listener = new DialogChoiceListener(activity, components, (DispatchRunnable) view, 1);
                    activity.sizeDialog(builder.setItems(items, listener).show());
                    return;
                }
            case 1:
                ((SettingsActivity) current).prefs.edit().putString("drawer_activity", ((ComponentName) ((ArrayList) payload).get(which)).flattenToString()).apply();
                ((DispatchRunnable) view).run();
                return;
            default:
                LinksActivity links = (LinksActivity) current;
                String password = ((EditText) view).getText().toString();
                ScanResult result = (ScanResult) payload;
                links.connectToNetwork(result, password);
                return;
        }
    }
}
