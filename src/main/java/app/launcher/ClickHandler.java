/*
 * One click listener serves five unrelated actions, chosen by the type code given to the
 * constructor. The target, extra and data fields hold that action's objects, and onClick casts
 * them to the classes its branch expects. Branch 0 cancels a notification and refreshes the shade
 * panel. Branch 1 removes a widget, 2 saves and starts a split-screen pair, 3 toggles a radio
 * favourite, and any other code toggles a slideshow image. Passing objects of the wrong class for
 * a type fails with a ClassCastException only when the view is clicked.
 */
package app.launcher;

import android.app.Dialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.MediaAccessService;
import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

// Shared anonymous click callback implementation.
public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the onClick branch; any value outside 0 to 3 takes the slideshow branch.
     */
    public final int type;
    public final Object target;
    public final Object extra;
    public final Object data;

    public ClickHandler(Object target, Object extra, Object data, int type) {
        this.type = type;
        this.target = target;
        this.extra = extra;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        ShadePanel panel;
        HomeActivity activity;
        switch(type) {
            case 0:
                {
                    panel = (ShadePanel)target;
                    // The notification is cancelled by key through the service before the panel is
                    // refreshed, so the panel re-reads its list after the cancel request.
                    String key = ((StatusBarNotification)data).getKey();
                    ((MediaAccessService)extra).cancelNotification(key);
                    panel.refreshNotifications();
                    return;
                }

            case 1:
                {
                    activity = (HomeActivity)target;
                    // The layout entry is always removed, but the host's widget id is deleted only
                    // when provider info was passed in data.
                    activity.widgetItems.remove((ViewportState)extra);
                    if((((AppWidgetProviderInfo)data)) != null) {
                        activity.widgetHost.deleteAppWidgetId(((ViewportState)extra).index);
                    }

                    // The widgets are saved before the layout is rebuilt, so the stored list and
                    // the rebuilt layout agree.
                    activity.saveWidgets();
                    activity.rebuildLayout();
                    return;
                }

            case 2:
                {
                    activity = (HomeActivity)target;
                    ((Dialog)extra).dismiss();
                    // The data field is a two-element array whose first and second components form
                    // the pair; the dialog is dismissed first, and the preset is saved before the
                    // split is started.
                    ComponentName[] pair = (ComponentName[])data;
                    SplitScreenUtils.savePreset(activity, pair[0], pair[1]);
                    SplitScreenUtils.startSplit(activity, pair[0], pair[1]);
                    return;
                }

            case 3:
                {
                    StationPickerDialog sp = (StationPickerDialog)target;
                    StationInfo station = (StationInfo)extra;
                    String key = station.key;
                    // The remove call returns false when the key was absent, so one call toggles
                    // it: an existing favourite is dropped, otherwise the key is appended at the
                    // end.
                    if(!sp.favorites.remove(key)) {
                        sp.favorites.add(key);
                    }

                    // The favourites are stored joined by newlines, e.g. keys A and B become
                    // "A\nB".
                    sp.prefs.edit().putString("radio_favorites", TextUtils.join("\n", sp.favorites)).apply();
                    sp.bindFavoriteIcon((ImageView)data, station);
                    // The copy is re-sorted so a toggled station moves into or out of the
                    // favourites block, then replaces the adapter's list in place before the grid
                    // is redrawn.
                    ArrayList shuffled = new ArrayList(sp.stations);
                    ArrayList sorted = sp.sortStations(shuffled);
                    sp.stations.clear();
                    sp.stations.addAll(sorted);
                    sp.adapter.notifyDataSetChanged();
                    return;
                }

            default:
                {
                    SettingsActivity settings = (SettingsActivity)target;
                    // The selection is re-read from storage on each click and toggled like the
                    // favourites. After it is saved, the thumbnail highlight follows whether the
                    // path is now selected.
                    ArrayList selected = HomeActivity.loadSlideshowImages(settings);
                    String path = (String)extra;
                    if(!selected.remove(path)) {
                        selected.add(path);
                    }

                    HomeActivity.saveSlideshowImages(settings, selected);
                    boolean contains = selected.contains(path);
                    settings.setSelectedHighlight((ImageView)data, contains);
                    return;
                }
        }
    }
}
