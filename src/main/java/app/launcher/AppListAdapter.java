package app.launcher;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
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

/**
 * One adapter for two lists: kind 0 shows AllAppsActivity.apps, and every other kind shows
 * StationPickerDialog.stations.
 */
public final class AppListAdapter extends BaseAdapter {
    public final int kind;
    public final Object owner;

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
    public final Object getItem(int i) {
        switch (this.kind) {
            case 0:
                return ((AllAppsActivity) this.owner).apps.get(i);
            default:
                return ((StationPickerDialog) this.owner).stations.get(i);
        }
    }

    @Override
    public final long getItemId(int i) {
        switch (this.kind) {
            default:
                return i;
            case 0:
                return i;
        }
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            // This branch builds a fresh cell on every call and ignores the recycled view.
            case 0:
                AllAppsActivity allAppsActivity = (AllAppsActivity) this.owner;
                AppEntry appInfo = (AppEntry) allAppsActivity.apps.get(i);
                LinearLayout linearLayout = new LinearLayout(allAppsActivity);
                linearLayout.setOrientation(1);
                linearLayout.setGravity(17);
                linearLayout.setPadding(allAppsActivity.dp(6), allAppsActivity.dp(6), allAppsActivity.dp(6), allAppsActivity.dp(6));
                linearLayout.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(40, 255, 255, 255)), null, allAppsActivity.roundedRect(-1, 20)));
                ImageView imageView = new ImageView(allAppsActivity);
                imageView.setImageDrawable(new RoundedIconDrawable(appInfo.icon, allAppsActivity.dp(2)));
                linearLayout.addView(imageView, new LinearLayout.LayoutParams(allAppsActivity.dp(136), allAppsActivity.dp(136)));
                String label = appInfo.label;
                TextView labelView = allAppsActivity.createLabel(18, label);
                labelView.setGravity(17);
                labelView.setMaxLines(2);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                // Hidden apps are matched by the component's flattened string. The accessibility
                // text gets a hidden marker when it matches.
                boolean contains = allAppsActivity.hiddenApps.contains(appInfo.component.flattenToString());
                StringBuilder sb = new StringBuilder();
                sb.append(label);
                sb.append(contains ? ", скрыто" : "");
                linearLayout.setContentDescription(sb.toString());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, allAppsActivity.dp(50));
                layoutParams.setMargins(0, allAppsActivity.dp(8), 0, 0);
                linearLayout.addView(labelView, layoutParams);
                // In hide mode, hidden apps are dimmed to 30 %. Visible ones get StateBackground
                // in place of the ripple.
                if (allAppsActivity.hideMode) {
                    linearLayout.setAlpha(contains ? 0.3f : 1.0f);
                    if (!contains) {
                        linearLayout.setBackground(new StateBackground(2, allAppsActivity.dp(22), allAppsActivity.dp(1)));
                    }
                }
                linearLayout.setLayoutParams(new AbsListView.LayoutParams(-1, allAppsActivity.dp(212)));
                // Checked last, so the dragged app's 25 % alpha overrides the hide-mode alpha.
                if (appInfo == allAppsActivity.draggedApp) {
                    linearLayout.setAlpha(0.25f);
                }
                return linearLayout;
            default:
                StationPickerDialog stationPickerDialog = (StationPickerDialog) this.owner;
                StationInfo stationInfo = (StationInfo) stationPickerDialog.stations.get(i);
                int columnWidth = stationPickerDialog.columnWidth;
                HomeActivity homeActivity = stationPickerDialog.activity;
                // A recycled view is reused only if it is a LinearLayout carrying the View[]
                // holder set below; anything else is rebuilt.
                if (!(view instanceof LinearLayout) || !(view.getTag() instanceof View[])) {
                    // Square cover size: column width minus the horizontal padding
                    int size = columnWidth - SplitScreenUtils.floatDpToPx(homeActivity, 28.0f);
                    LinearLayout itemLayout = new LinearLayout(homeActivity);
                    itemLayout.setOrientation(1);
                    itemLayout.setGravity(1);
                    itemLayout.setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 14.0f), SplitScreenUtils.floatDpToPx(homeActivity, 10.0f), SplitScreenUtils.floatDpToPx(homeActivity, 14.0f), SplitScreenUtils.floatDpToPx(homeActivity, 18.0f));
                    FrameLayout cardLayout = new FrameLayout(homeActivity);
                    GradientDrawable cardBackground = new GradientDrawable();
                    cardBackground.setColor(654311423);
                    cardBackground.setCornerRadius(SplitScreenUtils.floatDpToPx(homeActivity, 24.0f));
                    cardLayout.setBackground(cardBackground);
                    cardLayout.setClipToOutline(true);
                    TextView initialView = SplitScreenUtils.createTextView(homeActivity, "", 18.0f, SplitScreenUtils.accentColor, false);
                    // The initial letter is added before the cover, so it is drawn underneath. It
                    // shows when the cover is hidden or has no image.
                    cardLayout.addView(initialView, new FrameLayout.LayoutParams(-2, -2, 17));
                    ImageView coverView = new ImageView(homeActivity);
                    coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cardLayout.addView(coverView, new FrameLayout.LayoutParams(-1, -1));
                    ImageView favoriteView = new ImageView(homeActivity);
                    favoriteView.setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 10.0f), SplitScreenUtils.floatDpToPx(homeActivity, 10.0f), SplitScreenUtils.floatDpToPx(homeActivity, 10.0f), SplitScreenUtils.floatDpToPx(homeActivity, 10.0f));
                    FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(SplitScreenUtils.floatDpToPx(homeActivity, 52.0f), SplitScreenUtils.floatDpToPx(homeActivity, 52.0f), 8388661);
                    favoriteParams.setMargins(0, SplitScreenUtils.floatDpToPx(homeActivity, 8.0f), SplitScreenUtils.floatDpToPx(homeActivity, 8.0f), 0);
                    cardLayout.addView(favoriteView, favoriteParams);
                    itemLayout.addView(cardLayout, new LinearLayout.LayoutParams(size, size));
                    TextView titleView = SplitScreenUtils.createTextView(homeActivity, "", 18.0f, SplitScreenUtils.accentColor, false);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    titleView.setMaxLines(2);
                    titleView.setGravity(17);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(size, -2);
                    titleParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 10.0f);
                    itemLayout.addView(titleView, titleParams);
                    // Holder order is cover, initial, title, favorite. The reads by index below
                    // depend on it.
                    itemLayout.setTag(new View[]{coverView, initialView, titleView, favoriteView});
                    view = itemLayout;
                }
                View[] views = (View[]) view.getTag();
                ImageView coverView = (ImageView) views[0];
                TextView initialView = (TextView) views[1];
                TextView titleView = (TextView) views[2];
                ImageView favoriteView = (ImageView) views[3];
                // The empty check is needed because substring(0, 1) throws on an empty string.
                initialView.setText(stationInfo.key.isEmpty() ? "" : stationInfo.key.substring(0, 1));
                titleView.setText(stationInfo.key);
                stationPickerDialog.bindFavoriteIcon(favoriteView, stationInfo);
                // The click listeners are replaced on every bind so a recycled cell acts on its
                // current station.
                favoriteView.setOnClickListener(new ClickHandler(stationPickerDialog, stationInfo, favoriteView, 3));
                if (stationInfo.name != null) {
                    coverView.setVisibility(0);
                    // The image is cleared before loading so a recycled cell does not keep the
                    // previous station's cover.
                    coverView.setImageDrawable(null);
                    // The requested size equals the square cover size used when the cell was
                    // built.
                    ImageLoader.load(coverView, Uri.parse(stationInfo.name), columnWidth - SplitScreenUtils.floatDpToPx(homeActivity, 28.0f));
                } else {
                    // With no cover URI, the image is removed from layout and the initial letter
                    // shows.
                    coverView.setVisibility(8);
                }
                view.setContentDescription(stationInfo.key);
                view.setOnClickListener(new ClickDispatcher(stationPickerDialog, stationInfo, 6));
                return view;
        }
    }
}
