/*
 * Deferred Wi-Fi list action for the links screen. Action 0 connects to the chosen network, and
 * any other action asks whether to forget its saved configuration. Connecting reuses a saved
 * configuration, joins an open network with no password, or asks for a password in a dialog.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.LinksActivity;

public final class WifiActionTask implements Runnable {
    public final int action;
    public final LinksActivity activity;
    public final ScanResult scanResult;
    public final WifiConfiguration config;

    public WifiActionTask(LinksActivity linksActivity, ScanResult scanResult, WifiConfiguration wifiConfiguration, int action) {
        this.action = action;
        this.activity = linksActivity;
        this.scanResult = scanResult;
        this.config = wifiConfiguration;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                if (config != null) {
                    // true disables other networks so the saved one is chosen; reconnect then
                    // starts the connection.
                    activity.wifiManager.enableNetwork(config.networkId, true);
                    activity.wifiManager.reconnect();
                } else if (!LinksActivity.isSecured(scanResult)) {
                    activity.connectToNetwork(scanResult, null);
                } else {
                    EditText editText = new EditText(activity);
                    // 129 is text input with the password variation, so typed characters are
                    // masked.
                    editText.setInputType(129);
                    editText.setHint("Пароль");
                    editText.setTextSize(20.0f);
                    FrameLayout frameLayout = new FrameLayout(activity);
                    // 24 dp at the sides and 8 dp on top inset the field from the dialog edges.
                    frameLayout.setPadding(SplitScreenUtils.floatDpToPx(activity, 24.0f), SplitScreenUtils.floatDpToPx(activity, 8.0f), SplitScreenUtils.floatDpToPx(activity, 24.0f), 0);
                    frameLayout.addView(editText);
                    // The field is handed to the Connect listener; Cancel has no listener and just
                    // closes the dialog.
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert).setTitle(scanResult.SSID).setView(frameLayout).setPositiveButton("Подключить", new DialogChoiceListener(activity, scanResult, editText, 2)).setNegativeButton("Отмена", (DialogInterface.OnClickListener) null).show();
                }
                break;
            default:
                // Needs scanResult for the title and the saved config, which goes to the confirm
                // listener.
                String str = scanResult.SSID;
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert).setTitle("Забыть «" + str + "»?").setPositiveButton("Забыть", new DialogClickListener(activity, config, 1)).setNegativeButton("Отмена", (DialogInterface.OnClickListener) null).show();
                break;
        }
    }
}
