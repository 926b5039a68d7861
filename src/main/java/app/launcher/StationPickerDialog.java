/*
 * Shows a full-screen dialog listing radio stations in a four-column grid, with favourite stations
 * first in favourite order. The constructor builds the whole view and loads the favourites from
 * the "home" preferences. It then takes the stations from the supplied provider, sorts them, and
 * fills the shared stations list that the adapter reads. ClickHandler's favourite toggle updates
 * favorites and the preferences, then calls bindFavoriteIcon and sortStations and refreshes the
 * adapter. The done label, the backdrop and dismissal each go to their own listener object.
 */
package app.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen station picker; favourite stations are listed first.
 */
public final class StationPickerDialog extends Dialog {
    /**
     * The list the adapter displays; ClickHandler refreshes it in place with clear and addAll
     * rather than assigning a new list.
     */
    public final ArrayList stations = new ArrayList();
    public final HomeActivity activity;
    public final DispatchConsumer callback;
    public final SharedPreferences prefs;
    // Favourite station keys, persisted as a newline-joined list.
    public final ArrayList<String> favorites;
    /**
     * Width of one grid column, computed once in the constructor from the screen width.
     */
    public final int columnWidth;
    public final AppListAdapter adapter;

    public StationPickerDialog(HomeActivity activity, DispatchConsumer callback, QueueItemsSupplier provider, ActionTask onDismiss) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.callback = callback;
        this.prefs = activity.getSharedPreferences("home", Context.MODE_PRIVATE);
        // A mutable copy of the loaded favourites, so toggles can add and remove keys.
        this.favorites = new ArrayList(MediaPanel.loadRadioFavorites(prefs));

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0x73000000);
        root.setOnClickListener(new ActionClickListener3(6, this));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A clickable panel keeps taps inside it from reaching the backdrop's listener.
        panel.setClickable(true);
        panel.setPadding(SplitScreenUtils.floatDpToPx(activity, 40),
                SplitScreenUtils.floatDpToPx(activity, 32),
                SplitScreenUtils.floatDpToPx(activity, 40),
                SplitScreenUtils.floatDpToPx(activity, 32));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF14111F);
        background.setCornerRadius(SplitScreenUtils.floatDpToPx(activity, 48));
        panel.setBackground(new LayerDrawable(new Drawable[]{
                background,
                new StateBackground(1,
                        SplitScreenUtils.floatDpToPx(activity, 48),
                        SplitScreenUtils.floatDpToPx(activity, 2))}));
        // Each side margin is 5% of the screen width, e.g. 1920 px gives 96 px per side.
        int horizontal = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.05f);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int top = SplitScreenUtils.floatDpToPx(activity, 24) + 96;
        int statusBarOffset = SplitScreenUtils.getStatusBarOffset(activity);
        // The bottom margin is 24 dp plus the offset from getStatusBarOffset.
        panelParams.setMargins(horizontal,
                top,
                horizontal,
                SplitScreenUtils.floatDpToPx(activity, 24) + statusBarOffset);
        root.addView(panel, panelParams);

        FrameLayout headerRow = new FrameLayout(activity);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.addView(SplitScreenUtils.createTextView(activity, "Станции",
                34, SplitScreenUtils.idleTextColor, true));
        TextView hint = SplitScreenUtils.createTextView(activity,
                "Отметьте станции сердечком — они будут первыми в списке",
                18, SplitScreenUtils.accentColor, false);
        hint.setMaxLines(3);
        // The hint wraps within the screen width minus 360 dp, up to three lines, which leaves
        // room for the done label at the end of the same row.
        hint.setMaxWidth(activity.getResources().getDisplayMetrics().widthPixels
                - SplitScreenUtils.floatDpToPx(activity, 360));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hp.topMargin = SplitScreenUtils.floatDpToPx(activity, 8);
        header.addView(hint, hp);
        headerRow.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
        TextView done = SplitScreenUtils.createActionLabel(activity, "Готово",
                24, new DispatchRunnable2(9, this));
        done.setPadding(SplitScreenUtils.floatDpToPx(activity, 32), 0,
                SplitScreenUtils.floatDpToPx(activity, 32), 0);
        headerRow.addView(done, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, SplitScreenUtils.floatDpToPx(activity, 68), Gravity.CENTER_VERTICAL | Gravity.END));
        panel.addView(headerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView empty = SplitScreenUtils.createTextView(activity, "", 20,
                SplitScreenUtils.accentColor, false);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ep.topMargin = SplitScreenUtils.floatDpToPx(activity, 18);
        panel.addView(empty, ep);

        // Four columns share the width left after both side margins and 80 dp of the panel's own
        // padding. E.g. a 1920 px screen with 96 px margins at density 1 gives (1920-192-80)/4 =
        // 412 px.
        columnWidth = (activity.getResources().getDisplayMetrics().widthPixels - horizontal * 2
                - SplitScreenUtils.floatDpToPx(activity, 80)) / 4;
        GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        grid.setColumnWidth(columnWidth);
        grid.setHorizontalSpacing(0);
        grid.setVerticalSpacing(SplitScreenUtils.floatDpToPx(activity, 6));
        // STRETCH_COLUMN_WIDTH lets the columns widen to fill any spare width.
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalScrollBarEnabled(false);
        grid.setClipToPadding(false);
        adapter = new AppListAdapter(1, this);
        grid.setAdapter(adapter);
        // Zero height with weight 1 gives the grid all the vertical space left under the header
        // and the empty-state text.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        gp.topMargin = SplitScreenUtils.floatDpToPx(activity, 10);
        panel.addView(grid, gp);

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -1);
        }
        setOnDismissListener(new DismissListener(1, onDismiss));
        // Stations are loaded after the adapter is attached and then announced to it; an empty
        // result shows the prompt text in place of the grid content.
        stations.addAll(sortStations((List<StationInfo>) provider.get()));
        adapter.notifyDataSetChanged();
        empty.setText(stations.isEmpty()
                ? "Включите радио: его станции появятся здесь" : "");
    }

    public final void bindFavoriteIcon(ImageView button, StationInfo station) {
        // The icon, background state, tint, alpha and content description all follow whether the
        // station's key is a favourite; buttons that aren't selected are dimmed to 60%.
        boolean selected = favorites.contains(station.key);
        button.setImageResource(selected ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
        button.setBackground(new StateBackground(selected ? 3 : 2,
                SplitScreenUtils.floatDpToPx(activity, 24),
                SplitScreenUtils.floatDpToPx(activity, 1.5f)));
        SplitScreenUtils.applyTextTint(button, selected);
        button.setAlpha(selected ? 1f : 0.6f);
        button.setContentDescription(selected ? "Убрать из избранного" : "В избранное");
    }

    /**
     * Favourites come first in favourites order, each matched to the first station with that key,
     * and keys with no station are skipped. The rest follow in source order. E.g. favourites [C,
     * A] with source [A, B, C] give [C, A, B]. A favourite key shared by several stations keeps
     * only the first of them.
     */
    public final ArrayList<StationInfo> sortStations(List<StationInfo> source) {
        ArrayList<StationInfo> out = new ArrayList<>();
        for (String key : favorites) {
            for (StationInfo station : source) {
                if (station.key.equals(key)) {
                    out.add(station);
                    break;
                }
            }
        }
        for (StationInfo station : source) {
            if (!favorites.contains(station.key)) {
                out.add(station);
            }
        }
        return out;
    }
}
