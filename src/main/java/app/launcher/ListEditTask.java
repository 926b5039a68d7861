/*
 * Edits the favorites list on the settings screen in place and then saves it. Action 0 moves the
 * item at index up one place, 1 moves it down, and any other action removes it. Each branch passes
 * the list and its layout to saveFavorites after the change.
 */
package app.launcher;

import android.widget.LinearLayout;

import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class ListEditTask implements Runnable {
    public final int action;
    public final SettingsActivity activity;
    public final ArrayList list;
    public final int index;
    public final LinearLayout layout;

    public ListEditTask(SettingsActivity activity, ArrayList list, int index, LinearLayout layout, int action) {
        this.action = action;
        this.activity = activity;
        this.list = list;
        this.index = index;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // index must be at least 1, or swap throws IndexOutOfBoundsException.
                Collections.swap(list, index, index - 1);
                activity.saveFavorites(list, layout);
                break;
            case 1:
                // index + 1 must be below the list size.
                Collections.swap(list, index, index + 1);
                activity.saveFavorites(list, layout);
                break;
            default:
                list.remove(index);
                activity.saveFavorites(list, layout);
                break;
        }
    }
}
