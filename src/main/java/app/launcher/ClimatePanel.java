/*
 * Builds the launcher's climate tile entirely in code and keeps it in step with the shared
 * ClimateController. The constructor lays out a top section, with the driver and passenger
 * temperature dials on either side of the AUTO, A/C, power and fan controls. Below it are three
 * rows: a scrolling quick row with a fixed "Ещё" button, and two rows of seat tiles. User input
 * leaves through the dial callbacks, FlagToggleTask, ObjectClickListener and ActionClickListener3,
 * while refresh reads controller values back and restyles every control. The panel is a
 * ClimateListener only while attached to a window, so each attach and each onSettingsChanged
 * triggers a full refresh.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.util.Locale;

/** Climate panel tile with the car air conditioner's basic controls in one panel */
public final class ClimatePanel extends FrameLayout implements ClimateListener {

    public final HomeActivity host;
    /**
     * Shared controller from getInstance; the dials write through it and refresh reads every
     * displayed state back from it.
     */
    public final ClimateController climateState;

    public final ChevronValueView driverDial;
    public final ChevronValueView passengerDial;
    public final TextView autoButton;
    public final TextView acButton;
    public final LinearLayout powerButton;
    public final SpeedSelectorView fanBar;
    /**
     * Seven tiles. Index 0 sits in the quick row, 1 to 4 in the second row and 5 and 6 in the
     * third, and refresh updates all seven.
     */
    public final LevelTile[] seatButtons;
    public final LinearLayout windshieldButton;
    public final LinearLayout rearDefrostButton;
    public final LinearLayout frontDefrostButton;
    public final LinearLayout sunshadeButton;
    public final LinearLayout sunroofButton;
    public final LinearLayout trunkButton;
    public final LinearLayout mirrorButton;

    /** Component of the full stock climate activity */
    public static final ComponentName stockClimateComponent =
            new ComponentName("com.geely.hvac", "com.geely.hvac.activity.GlyMainActivity");

    public ClimatePanel(HomeActivity host) {
        super(host);
        this.host = host;
        climateState = ClimateController.getInstance(host);

        // Mode 1 is the panel style; StateBackground clamps the 44 dp radius to half the panel's
        // height when drawing.
        setBackground(new StateBackground(1, SplitScreenUtils.floatDpToPx(host, 44f), SplitScreenUtils.floatDpToPx(host, 2f)));

        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(SplitScreenUtils.floatDpToPx(host, 28f), SplitScreenUtils.floatDpToPx(host, 24f),
                SplitScreenUtils.floatDpToPx(host, 28f), SplitScreenUtils.floatDpToPx(host, 24f));
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(host);

        // The dial works in offsets from the base temperature: a dial value is sent as v +
        // getBaseTemp(), and refresh subtracts the same base. With a base of 16, a dial at 6.5
        // sets 22.5, and a stored 22.5 shows as 6.5. Position 1 is the one refresh reads for this
        // dial.
        driverDial = new ChevronValueView(host, "Водитель", v -> climateState.setTemperature(1,
                (Float) v + climateState.getBaseTemp()));
        // Same offset scheme as the driver dial, writing position 4, which refresh reads back for
        // this dial.
        passengerDial = new ChevronValueView(host, "Пассажир", v -> climateState.setTemperature(4,
                (Float) v + climateState.getBaseTemp()));
        // Child order sets the left-to-right placement: driver dial first, then the middle column,
        // then the passenger dial added after it.
        top.addView(driverDial, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(host, 170f), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout mid = new LinearLayout(host);
        mid.setOrientation(LinearLayout.VERTICAL);

        LinearLayout autoRow = new LinearLayout(host);
        // FlagToggleTask indices 0 and 1 serve AUTO and A/C; the sunshade, sunroof, trunk and
        // mirror buttons below take 2 to 5.
        autoButton = SplitScreenUtils.createActionLabel(host, "AUTO", 22f, new FlagToggleTask(this, 0));
        acButton = SplitScreenUtils.createActionLabel(host, "A/C", 22f, new FlagToggleTask(this, 1));
        // Both buttons have width 0 and weight 1, so they split the row equally after the 10 dp
        // gap before A/C.
        autoRow.addView(autoButton, new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(host, 56f), 1f));
        LinearLayout.LayoutParams acLp = new LinearLayout.LayoutParams(
                0, SplitScreenUtils.floatDpToPx(host, 56f), 1f);
        acLp.leftMargin = SplitScreenUtils.floatDpToPx(host, 10f);
        autoRow.addView(acButton, acLp);
        mid.addView(autoRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        powerButton = new LinearLayout(host);
        powerButton.setGravity(Gravity.CENTER);
        powerButton.setContentDescription("Питание климата");
        powerButton.addView(SplitScreenUtils.createIcon(host, R.drawable.ic_power, SplitScreenUtils.idleTextColor),
                new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(host, 26f), SplitScreenUtils.floatDpToPx(host, 26f)));
        LinearLayout.LayoutParams powerLabelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        powerLabelLp.leftMargin = SplitScreenUtils.floatDpToPx(host, 10f);
        powerButton.addView(SplitScreenUtils.createTextView(host, "Питание", 20f, SplitScreenUtils.idleTextColor, true),
                powerLabelLp);
        // Unlike AUTO and A/C, power is an icon-plus-label LinearLayout, and its clicks go to
        // ActionClickListener3 with code 2.
        powerButton.setOnClickListener(new ActionClickListener3(2, this));
        LinearLayout.LayoutParams powerLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, SplitScreenUtils.floatDpToPx(host, 56f));
        powerLp.topMargin = SplitScreenUtils.floatDpToPx(host, 10f);
        mid.addView(powerButton, powerLp);

        // The fan selector holds the controller itself and is redrawn when this panel's refresh
        // calls fanBar.refresh().
        fanBar = new SpeedSelectorView(host, climateState);
        LinearLayout.LayoutParams fanLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, SplitScreenUtils.floatDpToPx(host, 66f));
        fanLp.topMargin = SplitScreenUtils.floatDpToPx(host, 10f);
        mid.addView(fanBar, fanLp);

        // Width 0 with weight 1 lets the middle column take whatever width is left between the two
        // fixed 170 dp dials.
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        midLp.leftMargin = SplitScreenUtils.floatDpToPx(host, 14f);
        midLp.rightMargin = SplitScreenUtils.floatDpToPx(host, 14f);
        top.addView(mid, midLp);

        top.addView(passengerDial, new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(host, 170f), LinearLayout.LayoutParams.MATCH_PARENT));
        root.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // Each tile gets a function code and a position. The right-hand tiles pass flip true, and
        // only the two rear tiles pass oneStepSides true. The front heat and ventilation tiles use
        // the same positions, 1 and 4, as the driver and passenger dials.
        seatButtons = new LevelTile[]{
                createSeatButton(R.drawable.ic_wheel_heat, "Руль",
                        269025536, Integer.MIN_VALUE, false, false),
                createSeatButton(R.drawable.ic_seat_heat, "Подогрев",
                        268763648, 1, false, false),
                createSeatButton(R.drawable.ic_seat_vent, "Вентиляция",
                        268763392, 1, false, false),
                createSeatButton(R.drawable.ic_seat_vent, "Вентиляция",
                        268763392, 4, true, false),
                createSeatButton(R.drawable.ic_seat_heat, "Подогрев",
                        268763648, 4, true, false),
                createSeatButton(R.drawable.ic_seat_heat, "Подогрев сзади слева",
                        268763648, 16, false, true),
                createSeatButton(R.drawable.ic_seat_heat, "Подогрев сзади справа",
                        268763648, 64, true, true),
        };

        LinearLayout controls = new LinearLayout(host);
        controls.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the controls block fill the height left below the top
        // section.
        LinearLayout.LayoutParams controlsLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f);
        controlsLp.topMargin = SplitScreenUtils.floatDpToPx(host, 18f);
        root.addView(controls, controlsLp);

        windshieldButton = createTaggedButton(R.drawable.ic_windshield_heat,
                269027328, "Лобовое");
        rearDefrostButton = createTaggedButton(R.drawable.ic_defrost_rear,
                268698368, "Заднее");
        frontDefrostButton = createTaggedButton(R.drawable.ic_defrost_front,
                268698112, "Обдув");
        sunshadeButton = createActionButton(R.drawable.ic_sunshade, "Шторка", new FlagToggleTask(this, 2));
        sunroofButton = createActionButton(R.drawable.ic_sunroof, "Люк", new FlagToggleTask(this, 3));
        trunkButton = createActionButton(R.drawable.ic_trunk, "Багажник", new FlagToggleTask(this, 4));
        mirrorButton = createActionButton(R.drawable.ic_mirror, "Зеркала", new FlagToggleTask(this, 5));
        // "Ещё" gets the mode 2 background once, here; unlike the other row buttons, refresh never
        // restyles it.
        LinearLayout more = createIconButton(R.drawable.ic_more, "Ещё");
        more.setContentDescription("Все настройки климата");
        more.setBackground(new StateBackground(2,
                SplitScreenUtils.floatDpToPx(host, 26f), SplitScreenUtils.floatDpToPx(host, 1.5f)));
        // Goes through the static helper with the host activity as context.
        more.setOnClickListener(v -> openStockClimate(host));

        // One row of climate controls, 8 items: heated-wheel toggle, then the
        // defrosters, sunshade, sunroof, trunk and mirrors.
        LinearLayout quick = new LinearLayout(host);
        HorizontalScrollView row = new HorizontalScrollView(host);
        row.setHorizontalScrollBarEnabled(false);
        row.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        row.setFillViewport(true);
        // Fade the overflowing edges to show the row scrolls.
        row.setHorizontalFadingEdgeEnabled(true);
        row.setFadingEdgeLength(SplitScreenUtils.floatDpToPx(host, 32f));
        LinearLayout rowItems = new LinearLayout(host);
        // A view can have only one parent, so the wheel tile seatButtons[0] goes into this row and
        // is left out of the seat rows below.
        View[] rowButtons = {seatButtons[0], windshieldButton, rearDefrostButton, frontDefrostButton,
                sunshadeButton, sunroofButton, trunkButton, mirrorButton};
        for (int i = 0; i < rowButtons.length; i++) {
            // Items are a fixed 140 dp wide with 12 dp gaps, so the 8 items need 8 × 140 + 7 × 12
            // = 1204 dp; on narrower space the row scrolls.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    SplitScreenUtils.floatDpToPx(host, 140f), LayoutParams.MATCH_PARENT);
            if (i > 0) {
                itemLp.leftMargin = SplitScreenUtils.floatDpToPx(host, 12f);
            }
            rowItems.addView(rowButtons[i], itemLp);
        }
        row.addView(rowItems, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The row takes the free width, while "Ещё" stays pinned at a fixed width on
        // the right. The row scrolls when its items outgrow it.
        quick.addView(row, new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f));
        LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(
                SplitScreenUtils.floatDpToPx(host, 140f), LayoutParams.MATCH_PARENT);
        moreLp.leftMargin = SplitScreenUtils.floatDpToPx(host, 12f);
        quick.addView(more, moreLp);
        // The quick row has no top margin, while the two seat rows get a 12 dp gap. Weight 1 gives
        // all three an equal share of the block's height.
        controls.addView(quick, createRowParams(false));

        controls.addView(createRow(new View[]{seatButtons[1], seatButtons[2], seatButtons[3], seatButtons[4]},
                new float[]{1f, 1f, 1f, 1f}), createRowParams(true));
        controls.addView(createRow(new View[]{seatButtons[5], seatButtons[6]},
                new float[]{1f, 1f}), createRowParams(true));

        // Fills every control from current controller values before the first attach;
        // onAttachedToWindow refreshes again.
        refresh();
    }

    /**
     * Places views side by side, splitting the width by weight with 12 dp between neighbours.
     * weights needs at least as many entries as views, or indexing throws
     * ArrayIndexOutOfBoundsException. With weights {1, 1} in a 600 dp row, each view gets (600 −
     * 12) / 2 = 294 dp.
     */
    public final LinearLayout createRow(View[] views, float[] weights) {
        LinearLayout row = new LinearLayout(host);
        for (int i = 0; i < views.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LayoutParams.MATCH_PARENT, weights[i]);
            if (i > 0) {
                lp.leftMargin = SplitScreenUtils.floatDpToPx(host, 12f);
            }
            row.addView(views[i], lp);
        }
        return row;
    }

    /**
     * Height 0 with weight 1 gives every row added with these params an equal height; topGap adds
     * 12 dp above the row.
     */
    public final LinearLayout.LayoutParams createRowParams(boolean topGap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f);
        if (topGap) {
            lp.topMargin = SplitScreenUtils.floatDpToPx(host, 12f);
        }
        return lp;
    }

    /**
     * Passes the panel's controller into a new LevelTile; the tile updates itself when refresh
     * calls refreshState.
     */
    public final LevelTile createSeatButton(int iconRes, String label, int func, int pos,
            boolean flip, boolean oneStepSides) {
        return new LevelTile(host, climateState, iconRes, label, func, pos, flip, oneStepSides);
    }

    /**
     * The Runnable runs on every click, and the label doubles as the accessibility description.
     */
    public final LinearLayout createActionButton(int iconRes, String label, Runnable action) {
        LinearLayout b = createIconButton(iconRes, label);
        b.setContentDescription(label);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * A click flips the function through ObjectClickListener mode 0; refresh reads its state
     * through the tag.
     */
    public final LinearLayout createTaggedButton(int iconRes, int func, String label) {
        LinearLayout b = createIconButton(iconRes, label);
        // The tag must stay an Integer, because refresh casts it back with (Integer) and passes it
        // to isEnabled.
        b.setTag(func);
        b.setContentDescription(label);
        b.setOnClickListener(new ObjectClickListener(this, func, 0));
        return b;
    }

    /**
     * Shared tile look: a vertical, centred stack with a 40 dp icon and a label 8 dp below it,
     * both in idleTextColor. Background and click handling are left to the caller.
     */
    public final LinearLayout createIconButton(int iconRes, String label) {
        LinearLayout b = new LinearLayout(host);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.addView(SplitScreenUtils.createIcon(host, iconRes, SplitScreenUtils.idleTextColor),
                new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(host, 40f), SplitScreenUtils.floatDpToPx(host, 40f)));
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = SplitScreenUtils.floatDpToPx(host, 8f);
        b.addView(SplitScreenUtils.createTextView(host, label, 17f, SplitScreenUtils.idleTextColor, true), labelLp);
        return b;
    }

    /**
     * Swaps in a new StateBackground on every call, mode 3 when active and mode 2 otherwise, and
     * hands the same flag to applyTextTint.
     */
    public final void setActiveState(LinearLayout view, boolean active) {
        view.setBackground(new StateBackground(active ? 3 : 2,
                SplitScreenUtils.floatDpToPx(host, 26f), SplitScreenUtils.floatDpToPx(host, 1.5f)));
        SplitScreenUtils.applyTextTint(view, active);
    }

    /**
     * Reads the custom value stored under function 553845504 at the given position. Null, NaN and
     * anything outside 0 to 100 all end as NaN, and only a value above 0 counts as on. For
     * example, 50 gives true, while 0 and 150 both give false.
     */
    public final boolean isFeatureOn(int param) {
        // Never treat a missing or out-of-range value as on.
        Float value = (Float) climateState.customValues.get(ClimateController.packKey(553845504, param));
        if (value == null) {
            value = Float.NaN;
        }
        if (Float.isNaN(value) || value < 0 || value > 100) {
            value = Float.NaN;
        }
        return !Float.isNaN(value) && value > 0;
    }

    /**
     * Recomputes every control from the controller on each call and keeps nothing from earlier
     * calls. Repeated calls with unchanged controller state therefore give the same display.
     */
    public final void refresh() {
        // The whole panel is dimmed to 55% while carFunction is null, and still refreshed.
        setAlpha(climateState.carFunction != null ? 1f : 0.55f);
        Float driverRaw = (Float) climateState.customValues.get(ClimateController.packKey(268828928, 1));
        // A missing value becomes NaN, and NaN minus the base stays NaN, so the dial gets NaN
        // rather than keeping its old number.
        float driverTemp = (driverRaw == null ? Float.NaN : driverRaw) - climateState.getBaseTemp();
        float driverMax = climateState.getMaxTemp();
        float driverMin = climateState.getMinTemp();
        // The limits are copied before the dragging check, so range changes from the controller
        // reach the dial even mid-drag.
        driverDial.maxValue = driverMax;
        driverDial.minValue = driverMin;
        // Leave the shown value alone while the user is adjusting the dial.
        if (!driverDial.dragging) {
            driverDial.value = driverTemp;
            driverDial.invalidate();
        }
        Float passengerRaw = (Float) climateState.customValues.get(ClimateController.packKey(268828928, 4));
        // Same steps as the driver dial, for position 4.
        float passengerTemp = (passengerRaw == null ? Float.NaN : passengerRaw) - climateState.getBaseTemp();
        float passengerMax = climateState.getMaxTemp();
        float passengerMin = climateState.getMinTemp();
        passengerDial.maxValue = passengerMax;
        passengerDial.minValue = passengerMin;
        if (!passengerDial.dragging) {
            passengerDial.value = passengerTemp;
            passengerDial.invalidate();
        }
        // AUTO is checked at position 1. A/C and power pass Integer.MIN_VALUE as the position, as
        // the defrost buttons below do.
        SplitScreenUtils.setRoundBackground(autoButton, climateState.isEnabled(268501504, 1), 27f);
        SplitScreenUtils.setRoundBackground(acButton, climateState.isEnabled(268501760, Integer.MIN_VALUE), 27f);
        SplitScreenUtils.setRoundBackground(powerButton, climateState.isEnabled(268501248, Integer.MIN_VALUE), 27f);
        fanBar.refresh();
        for (LevelTile seat : seatButtons) {
            seat.refreshState();
        }
        // Sunshade and sunroof read positions 8 and 4 of one custom function through isFeatureOn;
        // trunk and mirrors ask the controller directly.
        setActiveState(sunshadeButton, isFeatureOn(8));
        setActiveState(sunroofButton, isFeatureOn(4));
        setActiveState(trunkButton, climateState.isFeatureAvailable());
        setActiveState(mirrorButton, climateState.isEnabled(554041600, Integer.MIN_VALUE));
        // The three tagged buttons share one path: function code from the tag, position
        // Integer.MIN_VALUE, and mode 4 when on rather than the mode 3 of setActiveState. Their
        // text tint is not touched here.
        for (LinearLayout view : new LinearLayout[]{windshieldButton, rearDefrostButton, frontDefrostButton}) {
            int func = (Integer) view.getTag();
            boolean active = climateState.isEnabled(func, Integer.MIN_VALUE);
            view.setBackground(new StateBackground(active ? 4 : 2,
                    SplitScreenUtils.floatDpToPx(host, 26f), SplitScreenUtils.floatDpToPx(host, 1.5f)));
        }
    }

    /** Formats a temperature compactly: 25° or 23,5° */
    public static String formatTemperature(float value) {
        if (Float.isNaN(value)) {
            return "—";
        }
        // Whole values print through the int cast. Other values get one decimal under Locale.ROOT,
        // so the separator is always '.' before it is swapped for a comma; for example, 23.46
        // becomes "23,5".
        String s = value == Math.rint(value)
                ? String.valueOf((int) value)
                : String.format(Locale.ROOT, "%.1f", value).replace('.', ',');
        return s + "°";
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach registers once and each detach removes once; the refresh picks up changes
        // made while the panel was not listening.
        climateState.addListener(this);
        refresh();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Takes the panel out of the controller's listeners collection, undoing the addListener
        // from onAttachedToWindow.
        climateState.listeners.remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSettingsChanged() {
        // Every controller notification triggers a full refresh, whatever changed.
        refresh();
    }

    /** Opens the full stock climate activity; logs a warning if it can't be started */
    public static void openStockClimate(Context context) {
        try {
            // The method accepts any Context, and starting an activity from a context that is not
            // an activity needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(new Intent().setComponent(stockClimateComponent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Log.w("GeeClimate", "Cannot open the stock climate", ignored);
        }
    }
}
