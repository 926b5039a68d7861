/*
 * Bundles several unrelated UI and system jobs into one Runnable. Its run() picks the job by the
 * action type and casts the three captured objects to what that job expects. Callers must pass
 * objects of the matching classes as first, second and third, or run() fails with a
 * ClassCastException. The jobs are stopping a package and showing a toast, updating task previews
 * and volume rows, building settings rows for the slideshow interval and shade tiles, confirming a
 * Bluetooth unpair, running a shell command and posting its output back through the activity's
 * main handler, and refreshing the weather widget.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.LinksActivity;
import com.renverix.atlaslauncher.SettingsActivity;
import com.renverix.atlaslauncher.ShellConsoleActivity;

import java.util.ArrayList;

/**
 * Multi-purpose {@link Runnable} that switches on an integer type flag
 * to run one of several small UI / system tasks. Constructor
 * overloads pin the captured fields to each variant's needs.
 */
public final class MultiActionTask implements Runnable {
    /**
     * Selects the branch in run(); 0 to 8 each have their own case, and any other value falls to
     * the weather refresh.
     */
    public final int actionType;
    public final Object first;
    public final Object third;
    public final Object second;

    /**
     * The argument order differs from the field order: third comes before second.
     */
    public MultiActionTask(Activity activity, Object third, String second, int actionType) {
        this.actionType = actionType;
        this.first = activity;
        this.third = third;
        this.second = second;
    }

    public MultiActionTask(Object first, Object second, Object third, int actionType) {
        this.actionType = actionType;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Type 3: the bitmap is applied only if the view's tag still equals the given tag.
     */
    public MultiActionTask(String tag, ImageView imageView, Bitmap bitmap) {
        this.actionType = 3;
        this.second = tag;
        this.first = imageView;
        this.third = bitmap;
    }

    @Override
    public final void run() {
        switch (this.actionType) {
            case 0:
                AllAppsActivity allApps = (AllAppsActivity) first;
                String packageName = (String) second;
                // The boolean result only picks which toast text to show; the entry's label
                // appears only on success.
                boolean stopped = SplitScreenUtils.forceStopPackage(packageName);
                AppEntry entry = (AppEntry) third;
                Toast.makeText(allApps, stopped ? entry.label + " остановлено" : "Не удалось остановить", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                OpenAppsPanel panel = (OpenAppsPanel) first;
                ActivityManager.RunningTaskInfo taskInfo = (ActivityManager.RunningTaskInfo) second;
                int taskId = taskInfo.taskId;
                // The preview is updated only while the panel is visible and a card tagged with
                // this task id still exists; otherwise the bitmap is dropped.
                if (panel.visible) {
                    // The tag is matched with equals, so the card must have been tagged with the
                    // boxed integer task id.
                    View card = panel.appsContainer.findViewWithTag(taskId);
                    if (card != null) {
                        RoundedPreviewView preview = card.findViewById(R.id.shade_span);
                        preview.image = (Bitmap) third;
                        preview.invalidate();
                    }
                }
                return;
            case 2:
                Context context = (Context) first;
                // Delegates entirely to WidgetLayouts.populateVolume with the captured layout and
                // viewport state.
                WidgetLayouts.populateVolume(context, (LinearLayout) second, (ViewportState) third);
                return;
            case 3:
                ImageView imageView = (ImageView) first;
                Object tag = imageView.getTag();
                String expectedTag = (String) second;
                if (expectedTag.equals(tag)) {
                    imageView.setImageBitmap((Bitmap) third);
                }
                return;
            case 4:
                LinksActivity linksActivity = (LinksActivity) first;
                String deviceName = (String) second;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) third;
                // The positive button hands the device to DialogClickListener type 2; the negative
                // button has no listener and only dismisses.
                AlertDialog.Builder builder = new AlertDialog.Builder(linksActivity, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Удалить сопряжение с «" + deviceName + "»?")
                        .setPositiveButton("Удалить", new DialogClickListener(linksActivity, bluetoothDevice, 2));
                builder.setNegativeButton("Отмена", null).show();
                return;
            case 5:
                MediaPanel mediaPanel = (MediaPanel) first;
                LinearLayout colLayout = (LinearLayout) third;
                // Scrolls so the column's top sits 80 dp below the scroll view's top edge, clamped
                // at 0; at density 2 a column top of 500 px scrolls to 500 - 160 = 340.
                int top = Math.max(0, colLayout.getTop() - SplitScreenUtils.floatDpToPx(mediaPanel.homeActivity, 80.0f));
                ScrollView scrollView = (ScrollView) second;
                scrollView.scrollTo(0, top);
                return;
            case 6:
                SettingsActivity settings = (SettingsActivity) first;
                int intervalUnitIndex = settings.prefs.getInt("wallpaper_slideshow_unit", 0);
                ((TextView) second).setVisibility(intervalUnitIndex == 0 ? View.GONE : View.VISIBLE);
                SeekBar seekBar = (SeekBar) third;
                seekBar.setVisibility(intervalUnitIndex != 0 ? View.VISIBLE : View.GONE);
                if (intervalUnitIndex != 0) {
                    int[] slideshowUnits = HomeActivity.slideshowUnits;
                    // The stored interval is clamped to 1..slideshowUnits[index]. If that entry
                    // were 24 and the stored interval 30, the position is 24, so max becomes 23
                    // and progress 23, because the bar counts from zero.
                    int seekPosition = Math.max(1, Math.min(slideshowUnits[intervalUnitIndex], settings.prefs.getInt("wallpaper_slideshow_interval", 15)));
                    seekBar.setMax(slideshowUnits[intervalUnitIndex] - 1);
                    seekBar.setProgress(seekPosition - 1);
                    String word1 = intervalUnitIndex == 1 ? "минуты" : "часа";
                    String word2 = intervalUnitIndex == 1 ? "минут" : "часов";
                    // Three word forms, singular first. For unit 1 these are minute forms and for
                    // any other unit hour forms. formatInterval picks among them by count.
                    String[] labels = {intervalUnitIndex == 1 ? "минуту" : "час", word1, word2};
                    ((TextView) second).setText(SettingsActivity.formatInterval(seekPosition, labels[0], labels[1], labels[2]));
                }
                return;
            case 7:
                SettingsActivity tileSettings = (SettingsActivity) first;
                LinearLayout rowContainer = (LinearLayout) second;
                Runnable[] refreshers = (Runnable[]) third;
                // The container is emptied first, so run() can rebuild all rows again without
                // leaving duplicates.
                rowContainer.removeAllViews();
                ArrayList selected = ShadePanel.selectedTiles(tileSettings.prefs);
                // Selected tiles come first in their saved order, followed by every remaining
                // TILE_KEYS entry, so rows for unselected tiles sit at the end.
                ArrayList<String> ordered = new ArrayList<>(selected);
                for (String key : ShadePanel.TILE_KEYS) {
                    if (!ordered.contains(key)) {
                        ordered.add(key);
                    }
                }
                for (String key : ordered) {
                    boolean isOn = selected.contains(key);
                    // Index is -1 for a tile that isn't selected; its move buttons stay disabled
                    // because isOn is false.
                    int index = selected.indexOf(key);
                    LinearLayout row = new LinearLayout(tileSettings);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    Switch toggle = new Switch(tileSettings);
                    toggle.setText(ShadePanel.titleFor(key));
                    toggle.setTextColor(isOn ? SplitScreenUtils.primaryTextColor : SplitScreenUtils.secondaryTextColor);
                    toggle.setTextSize(15.0f);
                    toggle.setChecked(isOn);
                    toggle.setOnCheckedChangeListener(new ShadeTileToggleListener(tileSettings, key, rowContainer, refreshers));
                    row.addView(toggle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    int[] deltas = {-1, 1};
                    for (int delta : deltas) {
                        View button = SplitScreenUtils.createButton(tileSettings, delta < 0 ? "↑" : "↓");
                        boolean enabled = false;
                        // A move is allowed only if it stays inside the selected list. With three
                        // selected tiles, index 0 can move down but not up, and index 2 can only
                        // move up.
                        if (isOn) {
                            int target = index + delta;
                            if (target >= 0 && target < selected.size()) {
                                enabled = true;
                            }
                        }
                        button.setEnabled(enabled);
                        button.setAlpha(enabled ? 1.0f : 0.3f);
                        button.setOnClickListener(new MoveTileClickListener(tileSettings, index, delta, refreshers));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SplitScreenUtils.dpToPx(tileSettings, 56), SplitScreenUtils.dpToPx(tileSettings, 44));
                        lp.leftMargin = SplitScreenUtils.dpToPx(tileSettings, 8);
                        row.addView(button, lp);
                    }
                    rowContainer.addView(row, tileSettings.blockParams(6, -2));
                }
                return;
            case 8:
                IShellCommandExecutor shell = (IShellCommandExecutor) third;
                String command = (String) second;
                ShellConsoleActivity shellActivity = (ShellConsoleActivity) first;
                String result;
                try {
                    // Any exception becomes an error text, so the activity still receives a reply.
                    result = ((ShellCommandProxy) shell).runCommand(command);
                } catch (Exception e) {
                    result = "Ошибка связи с Shizuku: " + e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                // The result goes back through the activity's main handler, where DispatchRunnable
                // type 21 handles it.
                shellActivity.mainHandler.post(new DispatchRunnable(shellActivity, result, 21));
                return;
            default:
                String text = (String) second;
                String detail = (String) third;
                WeatherWidget updateView = (WeatherWidget) first;
                // Shows the new text first and then re-posts the widget's own refresh task, so the
                // refresh repeats each time this branch runs.
                updateView.showWeather(text, detail);
                // Schedule the next refresh in 30 minutes.
                updateView.postDelayed(updateView.refreshTask, 1800000L);
                return;
        }
    }
}
