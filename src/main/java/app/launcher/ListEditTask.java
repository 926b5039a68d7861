package app.launcher;

import android.widget.LinearLayout;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Edits the favorites list in place, then saves it with the layout: action 0 moves an item up, 1
 * moves it down, others remove it.
 */
public final class ListEditTask implements Runnable {
    public final int action;
    public final SettingsActivity activity;
    public final ArrayList list;
    public final int index;
    public final LinearLayout layout;

    public ListEditTask(SettingsActivity activity, ArrayList list, int i, LinearLayout linearLayout, int i2) {
        this.action = i2;
        this.activity = activity;
        this.list = list;
        this.index = i;
        this.layout = linearLayout;
    }

    @Override
    public final void run() {
        LinearLayout linearLayout = this.layout;
        int i = this.index;
        ArrayList arrayList = this.list;
        SettingsActivity settingsActivity = this.activity;
        switch (this.action) {
            case 0:
                // index must be at least 1, or the swap throws IndexOutOfBoundsException.
                Collections.swap(arrayList, i, i - 1);
                settingsActivity.saveFavorites(arrayList, linearLayout);
                break;
            case 1:
                // index must be below size - 1, or the swap throws.
                Collections.swap(arrayList, i, i + 1);
                settingsActivity.saveFavorites(arrayList, linearLayout);
                break;
            default:
                // remove(int) removes by position, not by value.
                arrayList.remove(i);
                settingsActivity.saveFavorites(arrayList, linearLayout);
                break;
        }
    }
}
