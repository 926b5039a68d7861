/*
 * Reacts to shared-preference changes for one of three owners, chosen by action and reached by
 * casting context: 0 a GeeStatusBar, 1 a HomeActivity, any other value a StockHomeRedirectService.
 * The status bar refreshes climate, media and connectivity on every change. The home screen maps
 * the changed key to the narrowest refresh it needs. The redirect service reacts only to its two
 * toggles. The context must be the type that action names, or the cast throws ClassCastException.
 */
package app.launcher;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.StockHomeRedirectService;

import java.util.Objects;

// a preference change → refresh whatever depends on that key, selected by `action`
public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final ContextWrapper context;
    public final int action;

    public PrefsChangeListener(ContextWrapper context, int action) {
        this.context = context;
        this.action = action;
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        switch (action) {
            // All three status-bar sections refresh whatever key changed; only nav_bar_enabled
            // also rebuilds the overlay.
            case 0 -> {
                GeeStatusBar bar = (GeeStatusBar) context;
                bar.updateClimate();
                bar.updateMediaInfo();
                bar.updateConnectivity();
                if ("nav_bar_enabled".equals(key)) bar.updateOverlay();
            }
            case 1 -> {
                final HomeActivity homeActivity = (HomeActivity) context;
                // A null key can arrive when the preferences are cleared, and a switch on a null
                // String throws NullPointerException, so it returns here.
                if (key == null) return;
                // Example: "clock_font-12" becomes "clock_font", while a key with no trailing
                // hyphen and digits is kept as is; keys matching no case are ignored.
                switch (key.replaceFirst("-\\d+$", "")) { // per-instance keys end in -<id>; strip it
                case "clock_font", "clock_weight", "clock_date", "clock_format" -> homeActivity.refreshWidgetsByType(-2);
                case "wallpaper", "wallpaper_video" -> {
                    // The wallpaper is reloaded only when the stored image or video differs from
                    // what the activity holds, compared null-safely; the slideshow timer restarts
                    // either way.
                    if (!Objects.equals(homeActivity.wallpaperUri, sp.getString("wallpaper", null))
                            || !Objects.equals(homeActivity.wallpaperVideo, sp.getString("wallpaper_video", null))) homeActivity.loadWallpaper();
                    homeActivity.startSlideshowTimer();
                }
                case "wallpaper_slideshow", "wallpaper_slideshow_images",
                     "wallpaper_slideshow_interval", "wallpaper_slideshow_unit" -> homeActivity.startSlideshowTimer();
                // The page index goes back to 0 before the indicator is redrawn, whichever way the
                // setting was switched.
                case "multiple_desktop_pages" -> { homeActivity.currentPage = 0; homeActivity.showIndicator(); }
                case "hide_widgets_double_tap", "hide_widgets_panel_home" -> { // both toggles off → show the widgets again
                    if (homeActivity.widgetsHidden && !sp.getBoolean("hide_widgets_double_tap", false)
                            && !sp.getBoolean("hide_widgets_panel_home", false)) homeActivity.setWidgetsHidden(false);
                }
                case "cluster_brightness_follows_screen" -> homeActivity.bindPowerServiceIfNeeded();
                case "widget_side_margin" -> homeActivity.updateWidgetMargins();
                case "drawer_labels", "drawer_icon_size" -> homeActivity.showIndicator();
                case "favorites" -> {
                    homeActivity.loadFavorites(sp);
                    homeActivity.rebuildDock();
                }
                case "volume_icons", "volume_mute", "volume_joined" -> homeActivity.refreshWidgetsByType(-4);
                case "connectivity_wifi", "connectivity_bluetooth", "connectivity_hotspot",
                     "connectivity_climate", "connectivity_style", "connectivity_bars" -> homeActivity.refreshWidgetsByType(-5);
                case "nav_bar_enabled", "gee_status_hide_oneos", "climate_panel_hidden", "gee_status_bar" -> { homeActivity.applyWindowInsets(); homeActivity.showIndicator(); }
                case "gestures_enabled", "gestures_priority", "gestures_trigger", "gestures_scale_kinds" -> homeActivity.updateGestureService();
            } }
            default -> { // stock-home redirect toggles changed
                StockHomeRedirectService service = (StockHomeRedirectService) context;
                // Both redirect toggles go to the service together as the whole preferences
                // object; every other key is ignored.
                if ("stock_home_redirect".equals(key) || "stock_all_apps_redirect".equals(key)) service.applyRedirectSettings(sp);
            }
        }
    }
}
