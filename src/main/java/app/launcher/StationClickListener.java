/*
 * Click handler for a station row. It keeps the panel and station it was built for, and the type
 * set at construction decides whether a click favourites the station or tunes to it.
 */
package app.launcher;

import android.view.View;

import java.util.HashSet;

/** Type 0 toggles a radio station as favourite; any other type tunes to it. */
public final class StationClickListener implements View.OnClickListener {
    public final int type;
    public final MediaPanel panel;
    public final FrequencyHolder station;

    public StationClickListener(MediaPanel panel, FrequencyHolder station, int type) {
        this.type = type;
        this.panel = panel;
        this.station = station;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                String key = MediaPanel.stationKey(station);
                // remove returns true when the key was present. So on is false when a favourite is
                // cleared and true for a new one, which is then added.
                boolean on = !panel.favorites.remove(key);
                if (on) {
                    panel.favorites.add(key);
                }
                // A copy is stored: the set returned by getStringSet must not be changed.
                panel.prefs.edit().putStringSet("fm_favorites", new HashSet<>(panel.favorites)).apply();
                // The head unit's radio keeps its own favourite mark (ActionRunnable mode 2).
                panel.serviceClient.runWhenBound(new ActionRunnable(panel, station, on, 2));
                // The now-playing view is refreshed only after the set is saved and the radio call
                // is queued.
                panel.updateNowPlaying();
                return;
            }
            default:
                panel.tuneTo(station);
        }
    }
}
