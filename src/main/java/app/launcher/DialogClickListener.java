/*
 * Runs the chosen action when a dialog button or item is clicked, with kind fixing both the
 * payload and the type the host activity is cast to. Depending on kind it opens an Intent, forgets
 * a saved Wi-Fi network, unpairs a Bluetooth device, changes the drawer_activity setting in
 * SettingsActivity, or runs a custom shell command.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.LinksActivity;
import com.renverix.atlaslauncher.SettingsActivity;
import com.renverix.atlaslauncher.ShellConsoleActivity;

import java.util.ArrayList;
import java.util.List;

/** Dialog button callbacks for links, settings and the shell console. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object payload;

    public DialogClickListener(Activity host, Object target, int mode) {
        kind = mode;
        activity = host;
        payload = target;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        // kind fixes the payload type: 0 is an Intent, 1 a WifiConfiguration, 2 a BluetoothDevice,
        // 3 a DispatchRunnable, and any other value a command String.
        switch (kind) {
            case 0:
                Intent provider = (Intent) payload;
                try {
                    // If no activity handles the Intent, a long toast is shown instead of the
                    // error propagating.
                    activity.startActivity(provider);
                } catch (ActivityNotFoundException nf) {
                    Toast.makeText(activity, R.string.geeapp_no_browser, Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                LinksActivity la = (LinksActivity) activity;
                // The network is removed by its id, then LinksActivity reloads its content.
                la.wifiManager.removeNetwork(((WifiConfiguration) payload).networkId);
                la.refreshContent();
                break;
            case 2:
                BluetoothDevice toRemove = (BluetoothDevice) payload;
                LinksActivity links = (LinksActivity) activity;
                try {
                    // removeBond is not public API, so it is looked up by reflection. Any
                    // reflective or runtime failure ends in a toast, and nothing is refreshed on
                    // success.
                    BluetoothDevice.class.getMethod("removeBond").invoke(toRemove);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Toast.makeText(links, "Не удалось удалить сопряжение", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                SettingsActivity settings = (SettingsActivity) activity;
                DispatchRunnable onSaved = (DispatchRunnable) payload;
                // which is the index of the picked item: 0 drops drawer_activity, 1 stores a fixed
                // component, 2 opens a package picker, and anything else opens a text editor.
                // onSaved runs here only for 0 and 1; the other two pass it on.
                if (which == 0) {
                    settings.prefs.edit().remove("drawer_activity").apply();
                    onSaved.run();
                } else if (which == 1) {
                    settings.prefs.edit().putString("drawer_activity", "com.salat.gbinder/com.salat.gbinder.AppLauncher").apply();
                    onSaved.run();
                } else if (which == 2) {
                    ArrayList<String> pkgs = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    for (AppEntry i : (List<AppEntry>) settings.loadAppEntries()) {
                        String pkg = i.component.getPackageName();
                        // Only the first entry of each package is kept, so pkgs and names stay
                        // index-aligned and a picked row maps straight to its package.
                        if (!pkgs.contains(pkg)) {
                            pkgs.add(pkg);
                            names.add(i.label + "\n" + pkg);
                        }
                    }
                    settings.sizeDialog(new AlertDialog.Builder(settings).setTitle("Выберите приложение")
                            .setItems(names.toArray(new String[0]), new DialogChoiceListener(settings, pkgs, onSaved, 0)).show());
                } else {
                    final EditText input = new EditText(settings);
                    input.setSingleLine(true);
                    input.setHint("package.name/.ActivityName");
                    // Prefilled with the current setting, or empty if none is stored.
                    input.setText(settings.prefs.getString("drawer_activity", ""));
                    input.setPadding(SplitScreenUtils.dpToPx(settings, 24), SplitScreenUtils.dpToPx(settings, 16),
                            SplitScreenUtils.dpToPx(settings, 24), SplitScreenUtils.dpToPx(settings, 16));
                    // Save gets no listener here. DialogShowListener, set before show(), is given
                    // the dialog, the input and onSaved, and sizeDialog is called only after
                    // show().
                    final AlertDialog dialog = new AlertDialog.Builder(settings).setTitle("Activity для запуска")
                            .setMessage("Укажите пакет и класс Activity через /. Приложение должно разрешать её внешний запуск.")
                            .setView(input).setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
                    dialog.setOnShowListener(new DialogShowListener(settings, dialog, input, onSaved));
                    dialog.show();
                    settings.sizeDialog(dialog);
                }
                break;
            default:
                ((ShellConsoleActivity) activity).runCommand("Своя команда", (String) payload);
                break;
        }
    }
}
