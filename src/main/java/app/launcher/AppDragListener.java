/*
 * Handles drag events for reordering the all-apps grid, using drag state that AppLongClickListener
 * stores on AllAppsActivity (draggedApp, dragMoved, dragStartX/Y). While the drag moves, entries
 * in activity.apps are moved live and the grid scrolls near its edges. When the drag ends, a drag
 * that never passed the movement threshold opens the app menu instead; a real drag saves the order
 * to the "home" preferences as a JSON array of flattened component names.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import com.renverix.atlaslauncher.AllAppsActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

public final class AppDragListener implements View.OnDragListener {
    public final AllAppsActivity activity;
    public final GridView grid;

    public AppDragListener(AllAppsActivity activity, GridView grid) {
        this.activity = activity;
        this.grid = grid;
    }

    @Override
    public final boolean onDrag(View view, DragEvent event) {

        switch (event.getAction()) {
            // DRAG_STARTED: the drag is accepted only when a long-press has set draggedApp, so
            // drags started elsewhere send no further events to this listener.
            case 1:
                if (activity.draggedApp == null) return false;
                return true;
            case 2:
                // Reordering waits until the pointer is more than 32dp from the pressed cell's
                // centre; once set, dragMoved stays true for the rest of the drag.
                if (!activity.dragMoved && Math.hypot(event.getX() - activity.dragStartX, event.getY() - activity.dragStartY) > activity.dp(32)) {
                    activity.dragMoved = true;
                }
                if (activity.dragMoved) {
                    int target = grid.pointToPosition((int) event.getX(), (int) event.getY());
                    int source = activity.apps.indexOf(activity.draggedApp);
                    // Moves by remove-then-insert: dragging A (index 0) over index 2 in [A,B,C,D]
                    // gives [B,C,D], then [B,C,A,D]. A point between cells (-1) or over the same
                    // cell leaves the list unchanged.
                    if (target != -1 && source >= 0 && target != source) {
                        activity.apps.remove(source);
                        activity.apps.add(target, activity.draggedApp);
                        activity.adapter.notifyDataSetChanged();
                    }
                    // Within 90dp of the top or bottom edge, the grid scrolls 60dp over 80ms on
                    // each location event, so holding near an edge keeps it scrolling.
                    if (event.getY() < (float) activity.dp(90)) {
                        grid.smoothScrollBy(-activity.dp(60), 80);
                        return true;
                    }
                    if (event.getY() > (float) (grid.getHeight() - activity.dp(90))) {
                        grid.smoothScrollBy(activity.dp(60), 80);
                        return true;
                    }
                }
                return true;
            case 3:
            default:
                return true;
            case 4:
                AppEntry dragged = activity.draggedApp;
                // Cleared before notifying, so the adapter rebinds with no entry in drag state. A
                // null here means the drag did not come from the long-press path, and nothing is
                // saved.
                activity.draggedApp = null;
                activity.adapter.notifyDataSetChanged();
                if (dragged == null) return true;

                if (!activity.dragMoved) {
                    activity.showAppMenu(dragged);
                    return true;
                }

                // Сохраняем текущий порядок, затем дописываем сохранённые ранее записи, которых нет в списке
                JSONArray orderArr = new JSONArray();
                HashSet seen = new HashSet();
                int count = activity.apps.size();
                int ai = 0;
                while (ai < count) {
                    AppEntry entry = (AppEntry) activity.apps.get(ai);
                    String key = entry.component.flattenToString();
                    orderArr.put(key);
                    seen.add(key);
                    ai++;
                }
                ai = 0;
                ArrayList remaining = activity.loadSavedOrder();
                count = remaining.size();
                while (ai < count) {
                    String v = (String) remaining.get(ai);
                    // seen.add returns false for keys already written, so each key appears once,
                    // and current entries keep their new positions ahead of older saved ones.
                    boolean added = seen.add(v);
                    if (added) {
                        orderArr.put(v);
                    }
                    ai++;
                }
                SharedPreferences prefs = activity.getSharedPreferences("home", Context.MODE_PRIVATE);
                String json = orderArr.toString();
                prefs.edit().putString("all_apps_order", json).apply();
                return true;
        }
    }
}
