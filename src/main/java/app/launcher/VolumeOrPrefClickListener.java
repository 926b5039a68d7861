/*
 * Click handler with two modes chosen by the constructor. Mode 0 changes the music-stream volume
 * by a direction, then posts a MultiActionTask on the box. Mode 1 saves an int preference,
 * restyles every chip in its group so only the chosen one is highlighted, and runs a save
 * callback. The Object fields hold different types in each mode and are cast back in onClick.
 */
package app.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

public final class VolumeOrPrefClickListener implements View.OnClickListener {
    /** 0 — громкость, {@code bar}. 1 — {@link #pref}/{@link #value}. */
    public final int mode;

    // Поля-замыкания: их тип зависит от режима (виджет/аудио/активность).
    public final Object bar;
    public final Object pref;
    public final int value;
    public final Object vol;
    public final Object onSet;

    /** Громкость. */
    public VolumeOrPrefClickListener(AudioManager audio, int direction, LinearLayout box, Context context, ViewportState onSet) {
        this.mode = 0;
        this.bar = audio;
        this.value = direction;
        this.pref = box;
        this.vol = context;
        this.onSet = onSet;
    }

    /** Выбор значения настройки и подсветка выбранного варианта. */
    public VolumeOrPrefClickListener(SettingsActivity activity, String key, int chosen, ArrayList<TextView> group, Runnable save) {
        this.mode = 1;
        this.bar = activity;
        this.pref = key;
        this.value = chosen;
        this.vol = group;
        this.onSet = save;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0:
                ((AudioManager) this.bar).adjustStreamVolume(3, this.value, 1);
                ViewportState state = (ViewportState) this.onSet;
                Context context = (Context) this.vol;
                LinearLayout box = (LinearLayout) this.pref;
                // Posting makes the task run after this click handler has returned.
                box.post(new MultiActionTask(context, box, state, 2));
                return;
            default:
                SettingsActivity activity = (SettingsActivity) this.bar;
                // value is both the stored preference and the chip's index in the group, so the
                // chips must be in the same order as the values.
                activity.prefs.edit().putInt((String)this.pref, this.value).apply();
                for (int i = 0; i < ((ArrayList) this.vol).size(); i++) {
                    // Example: with value 1 and three chips, only the second is styled as
                    // selected.
                    SplitScreenUtils.styleChip(activity, (TextView) ((ArrayList) this.vol).get(i), i == this.value);
                }
                ((Runnable) this.onSet).run();
                return;
        }
    }
}
