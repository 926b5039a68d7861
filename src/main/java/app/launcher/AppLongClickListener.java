/*
 * On long-press of an all-apps grid cell, starts a reorder drag, or opens the app menu instead
 * while the search field has text.
 */
package app.launcher;

import android.content.ClipData;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renverix.atlaslauncher.AllAppsActivity;

public final class AppLongClickListener implements AdapterView.OnItemLongClickListener {
    public final AllAppsActivity activity;

    public AppLongClickListener(AllAppsActivity activity, GridView grid) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        // Returning false while a menu is open or the screen is locked leaves the long-press
        // unconsumed.
        if (activity.appMenu != null || activity.locked) {
            return false;
        }
        AppEntry app = (AppEntry) activity.apps.get(pos);
        view.performHapticFeedback(0);
        if (activity.searchField.getText().length() > 0) {
            activity.showAppMenu(app);
        } else {
            activity.draggedApp = app;
            activity.dragMoved = false;
            // The cell centre, in the grid's coordinates, is the point AppDragListener measures
            // its 32dp movement threshold from.
            float startX = view.getLeft() + (view.getWidth() / 2.0f);
            activity.dragStartX = startX;
            float startY = view.getTop() + (view.getHeight() / 2.0f);
            activity.dragStartY = startY;
            ClipData clip = ClipData.newPlainText("app", app.label);
            view.startDragAndDrop(clip, new View.DragShadowBuilder(view), null, 0);
            // Refreshes the grid so the adapter can show the entry now held in draggedApp.
            activity.adapter.notifyDataSetChanged();
        }
        return true;
    }
}
