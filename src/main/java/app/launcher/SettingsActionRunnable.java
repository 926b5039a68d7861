/*
 * Runs one settings-screen action picked by action. The actions open system settings screens,
 * launch the stock launcher, start a file save or load, pick media, sync the status bar, grant
 * permissions in bulk through Shizuku, and reset layouts, with a QR dialog for any unmatched
 * value. Most launches catch ActivityNotFoundException and show a short toast instead of crashing.
 * Case 12 checks Shizuku, then starts a thread that runs this class again with action 18; its
 * count comes back to the UI thread through UiTask.
 */
package app.launcher;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;
import com.renverix.atlaslauncher.ShellConsoleActivity;
import com.renverix.atlaslauncher.StockHomeRedirectService;
import rikka.shizuku.Shizuku;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// a settings-screen action, selected by `action`
public final class SettingsActionRunnable implements Runnable {

    public final SettingsActivity activity;
    public final int action;

    public SettingsActionRunnable(SettingsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override public void run() {
        switch (action) {
            case 0 -> {
                try { activity.startActivity(new Intent("android.settings.HOME_SETTINGS")); }
                catch (ActivityNotFoundException e) { Toast.makeText(activity, "Настройки HOME недоступны", Toast.LENGTH_SHORT).show(); }
            }
            case 1 -> {
                // Targets the stock Launcher3 activity by explicit component name; NEW_TASK lets
                // it start as its own task.
                Intent launcher = new Intent(Intent.ACTION_MAIN)
                        .setClassName("com.android.launcher3", "com.android.launcher3.Launcher")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // hold off the stock-home redirect for the next 5 s while this launch happens
                StockHomeRedirectService.redirectPausedUntil = SystemClock.elapsedRealtime() + 5000L;
                // Starts on display 0 through ActivityOptions; SecurityException is caught too,
                // because another package's component can refuse an explicit start.
                try { activity.startActivity(launcher, ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle()); }
                catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(activity, "Штатный Launcher3 недоступен", Toast.LENGTH_SHORT).show(); }
            }
            case 2 -> {
                try { activity.startActivity(new Intent("android.settings.SETTINGS")); }
                catch (ActivityNotFoundException e) { Toast.makeText(activity, "Настройки недоступны", Toast.LENGTH_SHORT).show(); }
            }
            case 3 -> activity.updateRedirectStatus();
            case 4 -> {
                try { activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")); }
                catch (ActivityNotFoundException e) { Toast.makeText(activity, "Специальные возможности недоступны", Toast.LENGTH_SHORT).show(); }
            }
            case 5 -> {
                // The suggested name is GeeLauncher- plus the local time in yyyyMMdd-HHmm form and
                // .json; Locale.US keeps the digits Western.
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "GeeLauncher-"
                                + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".json");
                // Request code 5 comes back with the chosen document in the activity's result
                // callback.
                try { activity.startActivityForResult(save, 5); }
                catch (ActivityNotFoundException e) { Toast.makeText(activity, "Сохранение файла недоступно", Toast.LENGTH_SHORT).show(); }
            }
            case 6 -> {
                try {
                    activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + activity.getPackageName())));
                }
                catch (ActivityNotFoundException e) { Toast.makeText(activity, "Настройка разрешения недоступна", Toast.LENGTH_SHORT).show(); }
            }
            case 7 -> activity.pickMedia(1, false);
            case 8 -> activity.pickMedia(3, false);
            case 9 -> activity.applyWallpaper(null);
            case 10 -> activity.pickMedia(2, true);
            case 11 -> GeeStatusBar.sync(activity);
            case 12 -> {
                boolean ok;
                // Shizuku counts as ready only when its binder answers and this app holds its
                // permission; any RuntimeException from those calls means not ready.
                try { ok = Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; }
                catch (RuntimeException e) { ok = false; }
                if (!ok) Toast.makeText(activity, "Shizuku не запущен", Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(activity, "Выдаю права приложениям…", Toast.LENGTH_SHORT).show();
                    // The grant loop runs as case 18 on a named background thread, because it
                    // walks every installed package.
                    new Thread(new SettingsActionRunnable(activity, 18), "bulk-grant").start();
                }
            }
            case 13 -> SettingsActivity.open(activity, 5, 0);
            case 14 -> SettingsActivity.open(activity, 6, 0);
            case 15 -> SettingsActivity.open(activity, 7, 0);
            case 16 -> {
                // Removing the widgets key drops the saved card layout; home is then brought
                // forward with CLEAR_TOP and this screen finishes.
                activity.prefs.edit().remove("widgets").apply();
                Toast.makeText(activity, "Расположение карточек сброшено", Toast.LENGTH_SHORT).show();
                activity.startActivity(new Intent(activity, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                activity.finish();
            }
            case 17 -> {
                GeeStatusBar.sync(activity);
                Toast.makeText(activity, "Настройки загружены", Toast.LENGTH_SHORT).show();
                // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh HomeActivity,
                // unlike case 16, and this activity is not finished explicitly.
                activity.startActivity(new Intent(activity, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            case 18 -> { // worker body, run off the UI thread
                // Collects packages first, skipping system apps, entries without ApplicationInfo
                // and this app itself, then grants each one in turn.
                int granted = 0;
                List<String> pkgs = new ArrayList<>();
                for (PackageInfo pi :
                        activity.getPackageManager().getInstalledPackages(0)) {
                    ApplicationInfo ai = pi.applicationInfo;
                    if (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (pi.packageName.equals(activity.getPackageName())) continue;
                    pkgs.add(pi.packageName);
                }
                // granted goes up once per package after grantAllPermissions returns, whatever
                // that call did inside.
                for (String pkg : pkgs) { SplitScreenUtils.grantAllPermissions(activity, pkg); granted++; }
                // The count is handed to UiTask with action 4 through runOnUiThread, since UI work
                // must run on the main thread.
                activity.runOnUiThread(new UiTask(activity, granted, 4));
            }
            case 19 -> activity.startActivity(new Intent(activity, ShellConsoleActivity.class));
            case 20 -> {
                // OpenFileClickListener on the positive button takes over the load; cancel only
                // closes the dialog, and sizeDialog runs after show().
                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setTitle("Загрузить настройки?")
                        .setMessage("Рабочий стол, виджеты, док, строка, шторка, жесты и климат станут как в файле. "
                                + "Настройки GeeLauncher на этой машине заменятся; свои фон, видео и изображения останутся.")
                        .setPositiveButton("Загрузить", new OpenFileClickListener(activity))
                        .setNegativeButton("Отмена", null).show();
                activity.sizeDialog(dlg);
            }
            // Any value above 20 or below 0 ends here.
            default -> SplitScreenUtils.showQrDialog(activity);
        }
    }
}
