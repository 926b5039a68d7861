/*
 * Connects one SeekBar to SettingsActivity's preferences. The type field decides how target is
 * cast: a Runnable for type 0 and a TextView for any other type, so a mismatched pair throws
 * ClassCastException. onStartTrackingTouch does nothing. For scale sliders, the work is split
 * between the label updates during the drag and a single write on release.
 */
package app.launcher;

import android.widget.SeekBar;
import android.widget.TextView;

import com.renverix.atlaslauncher.SettingsActivity;

/**
 * Type 0 stores the slideshow interval and lets MultiActionTask 6 redraw the hint; any other type
 * shows the settings scale and applies it when the finger lifts.
 */
public final class SettingsSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int type;
    public final SettingsActivity activity;
    public final Object target;

    public SettingsSeekListener(SettingsActivity activity, Object target, int type) {
        this.type = type;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.type) {
            case 0:
                // MultiActionTask 6 sets the progress itself, so only the user's moves are stored.
                // The slider is zero-based: progress 0 is an interval of 1.
                if (fromUser) {
                    // Progress 4, for example, stores 5. apply updates the in-memory preferences
                    // at once, so target, run right after, already reads the new interval.
                    activity.prefs.edit().putInt("wallpaper_slideshow_interval", progress + 1).apply();
                    ((Runnable) target).run();
                }
                return;
            default:
                ((TextView) target).setText(SettingsActivity.formatScale(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Recreating on every tick would make the slider unusable, so the scale applies on release.
        if (type != 0 && seekBar.getProgress() != DensityActivity.getUiScale(activity)) {
            activity.prefs.edit().putInt("ui_scale", seekBar.getProgress()).apply();
            // recreate follows apply, so the rebuilt activity reads the new ui_scale from the
            // in-memory preferences.
            activity.recreate();
        }
    }
}
