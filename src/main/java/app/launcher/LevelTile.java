/*
 * Builds a tile showing an icon, a title and three level bars, coloured from the level the
 * ClimateController reports for this tile's colorValue and index. The constructor builds the views
 * once and attaches a CycleOptionClickListener with the same key. refreshState rebuilds the
 * background and bar colours and can be called again after the model changes.
 */
package app.launcher;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.renverix.atlaslauncher.HomeActivity;

/**
 * A pressable level tile with an icon, a label and three horizontal level bars.
 */
public final class LevelTile extends LinearLayout {
    public final View[] barViews = new View[3];
    public final ClimateController model;
    public final int colorValue;
    public final int index;
    /**
     * True only for one colorValue constant; it switches the lit-bar colour and uses background
     * state 5 when any bar is lit.
     */
    public final boolean active;
    public final float cornerDp;

    public LevelTile(HomeActivity activity, ClimateController model, int iconRes,
                     String title, int colorValue, int index, boolean flipIcon, boolean vertical) {
        super(activity);
        this.model = model;
        this.colorValue = colorValue;
        this.index = index;
        active = colorValue == 268763392;
        cornerDp = 26f;

        setGravity(Gravity.CENTER);
        // When vertical is true, the icon and text sit side by side, with the text start-aligned
        // 16 dp to the right; otherwise they are stacked and centred with a 6 dp gap.
        setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        View iconView = SplitScreenUtils.createIcon(activity, iconRes, 0);
        if (flipIcon) {
            iconView.setScaleX(-1f);
        }
        addView(iconView, new LayoutParams(
                SplitScreenUtils.floatDpToPx(activity, 42f),
                SplitScreenUtils.floatDpToPx(activity, 42f)));

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(vertical ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        textColumn.addView(SplitScreenUtils.createTextView(
                activity, title, 19f, SplitScreenUtils.idleTextColor, true), new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout barRow = new LinearLayout(activity);
        // Bars are 22 by 6 dp with 6 dp between them; refreshState sets their colours.
        for (int j = 0; j < barViews.length; j++) {
            barViews[j] = new View(activity);
            LayoutParams barLp = new LayoutParams(
                    SplitScreenUtils.floatDpToPx(activity, 22f),
                    SplitScreenUtils.floatDpToPx(activity, 6f));
            if (j > 0) {
                barLp.leftMargin = SplitScreenUtils.floatDpToPx(activity, 6f);
            }
            barRow.addView(barViews[j], barLp);
        }
        LayoutParams rowLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = SplitScreenUtils.floatDpToPx(activity, 8f);
        textColumn.addView(barRow, rowLp);
        LayoutParams colLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (vertical) {
            colLp.leftMargin = SplitScreenUtils.floatDpToPx(activity, 16f);
        } else {
            colLp.topMargin = SplitScreenUtils.floatDpToPx(activity, 6f);
        }
        addView(textColumn, colLp);

        setOnClickListener(new CycleOptionClickListener(model, colorValue, index));
        // Sets the first background and bar colours so that the tile matches the model before any
        // click.
        refreshState();
    }

    /**
     * findIndex gives the number of lit bars. Zero leaves every bar soft with background state 2.
     * A positive count lights that many bars from the left and picks state 4, or 5 for the active
     * tile. A negative result halves the alpha. Example: 2 lights bars 0 and 1 and leaves bar 2
     * soft.
     */
    public final void refreshState() {
        int selected = model.findIndex(colorValue, index);
        int backgroundState = 2;
        if (selected > 0) {
            backgroundState = 4;
        }
        if (active && selected > 0) {
            backgroundState = 5;
        }
        StateBackground bgDrawable = new StateBackground(backgroundState,
                SplitScreenUtils.floatDpToPx(getContext(), cornerDp),
                SplitScreenUtils.floatDpToPx(getContext(), 1.5f));
        setBackground(bgDrawable);
        int onColor = active ? -11549705 : -30147;
        for (int j = 0; j < barViews.length; j++) {
            GradientDrawable barBg = new GradientDrawable();
            barBg.setCornerRadius(SplitScreenUtils.floatDpToPx(getContext(), 3f));
            barBg.setColor(j < selected ? onColor : SplitScreenUtils.accentSoftColor);
            barViews[j].setBackground(barBg);
        }
        setAlpha(selected < 0 ? 0.5f : 1f);
    }
}
