/*
 * BaseAdapter that serves two grids selected by kind: kind 0 lists the apps of an AllAppsActivity,
 * and any other kind lists the stations of a StationPickerDialog. The count, the item and the view
 * all read the same list on the owner, so that list must not change between notifyDataSetChanged
 * calls. App cells are rebuilt on every getView call. Station cells are reused through a tag that
 * holds their child views and are then rebound to the station at the given position.
 */
package app.launcher;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.HomeActivity;

public final class AppListAdapter extends BaseAdapter {
    public final int kind;
    public final Object owner;

    /**
     * owner must be an AllAppsActivity for kind 0 and a StationPickerDialog for any other kind; a
     * mismatch throws ClassCastException on first use.
     */
    public AppListAdapter(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final int getCount() {
        switch (this.kind) {
            case 0:
                return ((AllAppsActivity) this.owner).apps.size();
            default:
                return ((StationPickerDialog) this.owner).stations.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (this.kind) {
            case 0:
                return ((AllAppsActivity) this.owner).apps.get(position);
            default:
                return ((StationPickerDialog) this.owner).stations.get(position);
        }
    }

    @Override
    public final long getItemId(int position) {
        // Item ids are list positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        switch (this.kind) {
            case 0:
                AllAppsActivity activity = (AllAppsActivity) this.owner;
                AppEntry app = (AppEntry) activity.apps.get(position);
                // The recycled view argument is ignored here; a new cell is built on every call.
                LinearLayout cell = new LinearLayout(activity);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
                // The ripple uses a translucent white tint, with the rounded rectangle from
                // roundedRect as its mask.
                cell.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(40, 255, 255, 255)), null, activity.roundedRect(-1, 20)));
                ImageView iconView = new ImageView(activity);
                iconView.setImageDrawable(new RoundedIconDrawable(app.icon, activity.dp(2)));
                cell.addView(iconView, new LinearLayout.LayoutParams(activity.dp(136), activity.dp(136)));
                String label = app.label;
                TextView labelView = activity.createLabel(18, label);
                labelView.setGravity(Gravity.CENTER);
                labelView.setMaxLines(2);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                // Hidden state is looked up by the flattened component name.
                boolean hidden = activity.hiddenApps.contains(app.component.flattenToString());
                cell.setContentDescription(label + (hidden ? ", скрыто" : ""));
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(50));
                labelParams.setMargins(0, activity.dp(8), 0, 0);
                cell.addView(labelView, labelParams);
                // In hide mode, hidden apps are dimmed to 30% and visible ones get a
                // StateBackground in place of the ripple.
                if (activity.hideMode) {
                    cell.setAlpha(hidden ? 0.3f : 1.0f);
                    if (!hidden) {
                        cell.setBackground(new StateBackground(2, activity.dp(22), activity.dp(1)));
                    }
                }
                cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, activity.dp(212)));
                // Set last, so a dragged cell shows at 25% alpha even if hide mode set another
                // value above.
                if (app == activity.draggedApp) {
                    cell.setAlpha(0.25f);
                }
                return cell;
            default:
                StationPickerDialog dialog = (StationPickerDialog) this.owner;
                StationInfo station = (StationInfo) dialog.stations.get(position);
                int columnWidth = dialog.columnWidth;
                HomeActivity home = dialog.activity;
                // A view is reused only if it is a LinearLayout with a View[] tag. Anything else,
                // including null on the first bind, gets a new cell built here.
                if (!(view instanceof LinearLayout) || !(view.getTag() instanceof View[])) {
                    // Square cover size: column width minus the horizontal padding
                    int size = columnWidth - SplitScreenUtils.floatDpToPx(home, 28.0f);
                    LinearLayout itemLayout = new LinearLayout(home);
                    itemLayout.setOrientation(LinearLayout.VERTICAL);
                    itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Left and right padding of 14 dp each add up to the 28 dp taken off the
                    // column width for the cover size. For example, with a 300 px column where 28
                    // dp comes to 42 px, the cover is 258 px square.
                    itemLayout.setPadding(SplitScreenUtils.floatDpToPx(home, 14.0f), SplitScreenUtils.floatDpToPx(home, 10.0f), SplitScreenUtils.floatDpToPx(home, 14.0f), SplitScreenUtils.floatDpToPx(home, 18.0f));
                    FrameLayout cardLayout = new FrameLayout(home);
                    GradientDrawable cardBackground = new GradientDrawable();
                    // Card fill color, given as a packed ARGB int.
                    cardBackground.setColor(654311423);
                    cardBackground.setCornerRadius(SplitScreenUtils.floatDpToPx(home, 24.0f));
                    cardLayout.setBackground(cardBackground);
                    // Clipping to the outline keeps the cover image inside the rounded corners of
                    // the background.
                    cardLayout.setClipToOutline(true);
                    TextView initialView = SplitScreenUtils.createTextView(home, "", 18.0f, SplitScreenUtils.accentColor, false);
                    // The initial letter is added first, so the cover image added next sits over
                    // it whenever the cover is visible.
                    cardLayout.addView(initialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    ImageView coverView = new ImageView(home);
                    coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cardLayout.addView(coverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    ImageView favoriteView = new ImageView(home);
                    favoriteView.setPadding(SplitScreenUtils.floatDpToPx(home, 10.0f), SplitScreenUtils.floatDpToPx(home, 10.0f), SplitScreenUtils.floatDpToPx(home, 10.0f), SplitScreenUtils.floatDpToPx(home, 10.0f));
                    FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(SplitScreenUtils.floatDpToPx(home, 52.0f), SplitScreenUtils.floatDpToPx(home, 52.0f), Gravity.END | Gravity.TOP);
                    favoriteParams.setMargins(0, SplitScreenUtils.floatDpToPx(home, 8.0f), SplitScreenUtils.floatDpToPx(home, 8.0f), 0);
                    cardLayout.addView(favoriteView, favoriteParams);
                    itemLayout.addView(cardLayout, new LinearLayout.LayoutParams(size, size));
                    TextView titleView = SplitScreenUtils.createTextView(home, "", 18.0f, SplitScreenUtils.accentColor, false);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    titleView.setMaxLines(2);
                    titleView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.topMargin = SplitScreenUtils.floatDpToPx(home, 10.0f);
                    itemLayout.addView(titleView, titleParams);
                    // The tag order is cover, initial, title, favorite, and the reads below rely
                    // on that order.
                    itemLayout.setTag(new View[]{coverView, initialView, titleView, favoriteView});
                    view = itemLayout;
                }
                View[] views = (View[]) view.getTag();
                ImageView coverView = (ImageView) views[0];
                TextView initialView = (TextView) views[1];
                TextView titleView = (TextView) views[2];
                ImageView favoriteView = (ImageView) views[3];
                // Uses the first character of the key, or an empty string when the key is empty,
                // so substring is never called on an empty key.
                initialView.setText(station.key.isEmpty() ? "" : station.key.substring(0, 1));
                titleView.setText(station.key);
                dialog.bindFavoriteIcon(favoriteView, station);
                // A new listener is set on each bind, so a reused cell acts on its current station
                // rather than the one it first showed.
                favoriteView.setOnClickListener(new ClickHandler(dialog, station, favoriteView, 3));
                if (station.iconUri != null) {
                    coverView.setVisibility(View.VISIBLE);
                    // Cleared before ImageLoader.load so that a reused cell does not keep the
                    // previous station's cover.
                    coverView.setImageDrawable(null);
                    // The size passed here is the same cover size computed when the cell was
                    // built.
                    ImageLoader.load(coverView, Uri.parse(station.iconUri), columnWidth - SplitScreenUtils.floatDpToPx(home, 28.0f));
                } else {
                    // With no icon URI the cover is hidden, which leaves the initial letter
                    // visible underneath.
                    coverView.setVisibility(View.GONE);
                }
                view.setContentDescription(station.key);
                view.setOnClickListener(new ClickDispatcher(dialog, station, 6));
                return view;
        }
    }
}
