/*
 * Supplies the tiles of a widget picker: eight built-in tiles at positions 0 to 7, then one tile
 * per AppWidgetProviderInfo in items. Every tile comes from HomeActivity.createDrawerTile, given a
 * content view, a title and a subtitle. Provider tiles take their image from previews at the same
 * index as items. Their subtitle names the owning app, and adds a size in grid cells when cellGrid
 * is set.
 */
package app.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public final class LauncherWidgetAdapter extends BaseAdapter {
    /**
     * Raw list of AppWidgetProviderInfo; index i here pairs with previews[i], so previews must be
     * at least as long.
     */
    public final List items;
    public final Bitmap[] previews;
    public final PackageManager packageManager;
    public final GridLayoutSpec cellGrid;
    public final HomeActivity activity;

    public LauncherWidgetAdapter(HomeActivity activity, List items, Bitmap[] previews,
            PackageManager packageManager, GridLayoutSpec cellGrid) {
        this.items = items;
        this.previews = previews;
        this.packageManager = packageManager;
        this.cellGrid = cellGrid;
        this.activity = activity;
    }

    // The first eight positions are built-in tiles, followed by the installed widget providers.
    @Override
    public final int getCount() {
        return items.size() + 8;
    }

    @Override
    public final Object getItem(int position) {
        // The item is just the boxed position, matching getItemId.
        return Integer.valueOf(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View tile;
        // Position 0 is a clock tile with the time above the date, both in the activity's text
        // colors.
        if (position == 0) {
            LinearLayout layout = new LinearLayout(activity);
            // Vertical and centred, so the time sits above the date.
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            TextClock timeClock = new TextClock(activity);
            // TextClock chooses the 24-hour or 12-hour pattern from the system time setting; the
            // date uses one pattern for both, so only the time line changes.
            timeClock.setFormat24Hour("HH:mm");
            timeClock.setFormat12Hour("h:mm");
            timeClock.setTextSize(44.0f);
            timeClock.setTextColor(HomeActivity.lightTextColor);
            layout.addView(timeClock);
            TextClock dateClock = new TextClock(activity);
            dateClock.setFormat24Hour("EEE, d MMM");
            dateClock.setFormat12Hour("EEE, d MMM");
            dateClock.setTextSize(14.0f);
            dateClock.setTextColor(HomeActivity.hintTextColor);
            layout.addView(dateClock);
            return HomeActivity.createDrawerTile(activity, layout, "Часы", "GeeLauncher");
        }
        if (position == 1) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setGravity(Gravity.CENTER);
            // The padding values are in dp and are converted through activity.dp.
            layout.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
            layout.setBackground(activity.createRoundedBackground(HomeActivity.rippleTileColor, 0, 20));
            // Up to two apps: favorites first, then the rest of the app list.
            ArrayList<AppEntry> dockApps = new ArrayList<>();
            // Favorites that findAppEntry cannot resolve are skipped; once two are taken, later
            // favorites are ignored.
            for (Object packageName : activity.favoritePackages) {
                AppEntry entry = activity.findAppEntry((String) packageName);
                if (entry != null && dockApps.size() < 2) {
                    dockApps.add(entry);
                }
            }
            for (Object app : activity.appEntries) {
                AppEntry entry = (AppEntry) app;
                // The contains check keeps a favorite from being added twice when it also appears
                // in appEntries.
                if (dockApps.size() < 2 && !dockApps.contains(entry)) {
                    dockApps.add(entry);
                }
            }
            ArrayList dockIcons = new ArrayList();
            for (AppEntry entry : dockApps) {
                dockIcons.add(entry.icon);
            }
            // The apps icon always goes last, so the row holds at most three icons.
            dockIcons.add(activity.getDrawable(R.drawable.ic_apps));
            for (Object icon : dockIcons) {
                Drawable drawable = (Drawable) icon;
                ImageView imageView = new ImageView(activity);
                imageView.setImageDrawable(drawable);
                // Each icon gets a 40dp square with 4dp on either side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40));
                params.setMargins(activity.dp(4), 0, activity.dp(4), 0);
                layout.addView(imageView, params);
            }
            FrameLayout wrapper = new FrameLayout(activity);
            // The row keeps its natural size and is centred.
            wrapper.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return HomeActivity.createDrawerTile(activity, wrapper, "Док приложений", "GeeLauncher");
        }
        if (position == 2) {
            // Positions 2 and 3 render live content through WidgetLayouts into a fresh
            // ViewportState made on each call, while positions 4 to 7 only show fixed text from
            // buildLabelTile.
            ViewportState volumeItem = new ViewportState(activity.uniqueWidgetId(-4), 0, 0, 240, 80);
            LinearLayout layout = new LinearLayout(activity);
            WidgetLayouts.populateVolume(activity, layout, volumeItem);
            return HomeActivity.createDrawerTile(activity, activity.wrapTile(layout), "Громкость", "GeeLauncher");
        }
        if (position == 3) {
            ViewportState connectivityItem = new ViewportState(activity.uniqueWidgetId(-5), 0, 0, 240, 80);
            LinearLayout layout = new LinearLayout(activity);
            WidgetLayouts.populateConnectivity(activity, layout, connectivityItem);
            return HomeActivity.createDrawerTile(activity, activity.wrapTile(layout), "Wi-Fi и Bluetooth", "GeeLauncher");
        }
        if (position == 4) {
            return HomeActivity.createDrawerTile(activity, HomeActivity.buildLabelTile(activity, "23°   AUTO   22°"), "Климат и сиденья", "GeeLauncher");
        }
        if (position == 5) {
            return HomeActivity.createDrawerTile(activity, HomeActivity.buildLabelTile(activity, "17:38"), "Часы и температура", "GeeLauncher");
        }
        if (position == 6) {
            return HomeActivity.createDrawerTile(activity, HomeActivity.buildLabelTile(activity, "▶  Сейчас играет"), "Сейчас играет", "GeeLauncher");
        }
        if (position == 7) {
            return HomeActivity.createDrawerTile(activity, HomeActivity.buildLabelTile(activity, "☀  +6°   неделя"), "Погода", "GeeLauncher");
        }
        // Provider rows start after the built-ins: position 10 maps to items[2] and previews[2].
        int widgetIndex = position - 8;
        AppWidgetProviderInfo info = (AppWidgetProviderInfo) this.items.get(widgetIndex);
        // FIT_CENTER keeps the preview's aspect ratio inside the tile.
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(this.previews[widgetIndex]);
        // The subtitle falls back to the package name when the app is not found or its label is
        // empty.
        String subtitle = info.provider.getPackageName();
        try {
            CharSequence applicationLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(subtitle, 0));
            if (!TextUtils.isEmpty(applicationLabel)) {
                subtitle = String.valueOf(applicationLabel);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // With no grid, the subtitle keeps just the app name.
        if (cellGrid != null) {
            // Append the widget's minimum size in grid cells.
            Point padding = activity.getWidgetPadding(info);
            // The larger of the normal and resize minimum is used, converted from pixels to dp,
            // plus the widget padding, before counting cells.
            int widthDp = activity.pxToDp(Math.max(info.minWidth, info.minResizeWidth)) + padding.x;
            int heightDp = activity.pxToDp(Math.max(info.minHeight, info.minResizeHeight)) + padding.y;
            // Example: a widget needing 3 columns and 2 rows gives the app label followed by " ·
            // 3×2".
            subtitle = subtitle + " · " + GridLayoutSpec.tilesFor(widthDp, cellGrid.tileWidth, cellGrid.countX) + "×" + GridLayoutSpec.tilesFor(heightDp, cellGrid.tileHeight, cellGrid.countY);
        }
        // The title is the provider's own label, loaded through the same PackageManager.
        tile = HomeActivity.createDrawerTile(activity, preview, String.valueOf(info.loadLabel(packageManager)), subtitle);
        return tile;
    }
}
