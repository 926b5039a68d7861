/*
 * Handles a pick from the add-to-home menu. The dialog is dismissed first; positions 0 to 7 then
 * add built-in items identified by negative codes, and positions 8 onward bind the app widget at
 * widgets[pos-8]. Built-in clock and dock items go into HomeActivity.placedItems, followed by
 * saveWidgets and rebuildLayout. App widgets allocate an id kept in pendingWidgetId and go either
 * straight to configuration or to the system bind screen, started for result with request code 1.
 */
package app.launcher;

import android.app.Dialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public final class WidgetMenuClickListener implements AdapterView.OnItemClickListener {
    public final HomeActivity home;
    public final Dialog dialog;
    public final List widgets;

    public WidgetMenuClickListener(HomeActivity home, Dialog dialog, List widgets) {
        this.home = home;
        this.dialog = dialog;
        this.widgets = widgets;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int pos, long id) {
        HomeActivity act = home;
        dialog.dismiss();
        ArrayList list = act.placedItems;
        if (pos == 0) {
            GridLayoutSpec spec = act.getGridMetrics();
            // If grid metrics are unavailable, the pick does nothing.
            if (spec != null) {
                int defCols = 4;
                int defRows = 2;
                int colCap = spec.countX;
                // The clock defaults to 4x2 tiles capped at the grid size: on a 6x3 grid it is
                // 4x2, and on a 3x5 grid it is 3x2.
                int cols = Math.min(defCols, colCap);
                int rows = Math.min(defRows, spec.countY);
                int tileWidth = spec.tileWidth;
                ViewportState item = new ViewportState(act.uniqueWidgetId(-2), 0, 0, cols * tileWidth, rows * spec.tileHeight);
                act.fitClockWidth(item, spec);
                // fitClockWidth can change the item's width, so its column count is recomputed
                // from that width before searching for space.
                int itemCols = GridLayoutSpec.tilesFor(item.width, tileWidth, colCap);
                // Only items on the current page count as obstacles; a null cell means no free
                // spot, and nothing is added.
                Point cell = HomeActivity.canPlace(spec, 0, 0, itemCols, rows, HomeActivity.filterByPage(list, act.currentPage));
                if (cell == null) {
                    Toast.makeText(act, "Недостаточно места для часов", Toast.LENGTH_SHORT).show();
                    return;
                }
                HomeActivity.placeItem(item, spec, cell, itemCols, rows);
                item.scroll = act.currentPage;
                list.add(item);
                act.saveWidgets();
                act.rebuildLayout();
            }
        } else if (pos == 1) {
            int count = list.size();
            int idx = 0;
            // At most one dock is allowed, found as the entry whose index is -3; this scan
            // requires every item in placedItems to be a ViewportState.
            while (idx < count) {
                Object entry = list.get(idx);
                idx++;
                if (((ViewportState) entry).index == -3) {
                    Toast.makeText(act, "Док уже добавлен", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            GridLayoutSpec spec = act.getGridMetrics();
            if (spec != null) {
                ViewportState dock = act.findDockSpot(spec);
                if (dock == null) {
                    Toast.makeText(act, "Недостаточно места для дока", Toast.LENGTH_SHORT).show();
                    return;
                }
                list.add(dock);
                act.saveWidgets();
                act.rebuildLayout();
            }
        } else if (pos == 2) {
            // Positions 2 and 3 pass their code, a size argument and the failure toast text to
            // placeWidgetOfWidth; positions 4 to 7 pass -6 to -9 to placeSystemTile.
            act.placeWidgetOfWidth(-4, 3, "Недостаточно места для громкости");
        } else if (pos == 3) {
            act.placeWidgetOfWidth(-5, 4, "Недостаточно места для Wi-Fi и Bluetooth");
        } else if (pos == 4) {
            act.placeSystemTile(-6);
        } else if (pos == 5) {
            act.placeSystemTile(-7);
        } else if (pos == 6) {
            act.placeSystemTile(-8);
        } else if (pos == 7) {
            act.placeSystemTile(-9);
        } else {
            int idx = pos - 8;
            AppWidgetProviderInfo info = (AppWidgetProviderInfo) widgets.get(idx);
            int widgetId = act.widgetHost.allocateAppWidgetId();
            act.pendingWidgetId = widgetId;
            // bindAppWidgetIdIfAllowed returns true when this app may already bind the provider,
            // so configuration starts directly; otherwise the user must grant permission through
            // the system bind screen.
            boolean bindOk = act.widgetManager.bindAppWidgetIdIfAllowed(widgetId, info.provider);

            if (bindOk) {
                act.startWidgetConfigure(info);
            } else {
                Intent bindIntent = new Intent("android.appwidget.action.APPWIDGET_BIND");
                // These extras use the AppWidgetManager keys for the widget id and the provider
                // component.
                bindIntent.putExtra("appWidgetId", act.pendingWidgetId);
                bindIntent.putExtra("appWidgetProvider", info.provider);
                try {
                    act.startActivityForResult(bindIntent, 1);
                } catch (ActivityNotFoundException e) {
                    act.cancelPendingWidget();
                    Toast.makeText(act, "Привязка виджета недоступна", Toast.LENGTH_SHORT).show();
                } catch (SecurityException e) {
                    act.cancelPendingWidget();
                    Toast.makeText(act, "Привязка виджета недоступна", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
