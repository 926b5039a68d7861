/*
 * Builds a control from two full-size children stacked in one frame: a row of three mode tabs and
 * a level slider. refresh shows exactly one of them, depending on a flag read from
 * ClimateController. Tab clicks and slider touches go to listeners bound to the controller, while
 * this view only redraws from the controller's cached values.
 */
package app.launcher;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;

/** Airflow mode tabs and a fan speed slider, shown one at a time. */
public final class SpeedSelectorView extends FrameLayout {

    /**
     * Index-aligned with modeIcons and modeViews. refresh also expects ClimateController.fanCodes
     * to hold matching codes at indices 0 to 2.
     */
    public static final String[] modeLabels = {
            "Мягко",
            "Комфорт",
            "Сильно"
    };

    public static final int[] modeIcons = {
            R.drawable.ic_flow_soft,
            R.drawable.ic_flow_comfort,
            R.drawable.ic_flow_strong
    };

    public final ClimateController callback;
    public final LinearLayout tabRow;
    public final FrameLayout slider;
    public final View thumb;
    public final TextView speedText;
    public final View[] modeViews = new View[3];
    /**
     * refresh updates the slider level only while this is 0.
     */
    public int selectedMode;

    public SpeedSelectorView(Activity activity, final ClimateController controller) {
        super(activity);
        callback = controller;
        int padding = SplitScreenUtils.floatDpToPx(activity, 7.0f);
        setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(activity, 60.0f), SplitScreenUtils.floatDpToPx(activity, 1.5f)));
        tabRow = new LinearLayout(activity);
        tabRow.setPadding(padding, padding, padding, padding);
        int index = 0;
        while (index < 3) {
            LinearLayout.LayoutParams tabParams;
            // Copied into a final local so each click listener gets its own tab index.
            final int mode = index;
            final String label = modeLabels[mode];
            ImageView tab = SplitScreenUtils.createIcon(activity, modeIcons[mode], SplitScreenUtils.accentColor);
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int tabPadding = SplitScreenUtils.floatDpToPx(activity, 10.0f);
            tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            tab.setContentDescription(label);
            modeViews[mode] = tab;
            tab.setOnClickListener(new ObjectClickListener(controller, mode, 1));
            // Zero width with weight 1 splits the row into equal thirds, and each tab after the
            // first gets a 6 dp left gap.
            tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            if (mode > 0) {
                tabParams.leftMargin = SplitScreenUtils.floatDpToPx(activity, 6.0f);
            }
            tabRow.addView(modeViews[mode], tabParams);
            index++;
        }
        addView(tabRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        slider = new FrameLayout(activity);
        thumb = new View(activity);
        thumb.setBackground(new StateBackground(3, SplitScreenUtils.floatDpToPx(activity, 60.0f), SplitScreenUtils.floatDpToPx(activity, 1.5f)));
        // The thumb starts at zero width; showLevel sets its real width.
        slider.addView(thumb, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView fan = SplitScreenUtils.createIcon(activity, R.drawable.ic_fan, -1);
        int iconSize = SplitScreenUtils.floatDpToPx(activity, 40.0f);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.START | Gravity.CENTER_VERTICAL);
        iconParams.leftMargin = SplitScreenUtils.floatDpToPx(activity, 26.0f);
        slider.addView(fan, iconParams);
        speedText = SplitScreenUtils.createTextView(activity, "", 28.0f, -1, true);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        textParams.rightMargin = SplitScreenUtils.floatDpToPx(activity, 32.0f);
        slider.addView(speedText, textParams);
        slider.setOnTouchListener(new ValueTouchListener(this, controller));
        addView(slider, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public final void refresh() {
        boolean temperatureMode = callback.isEnabled(268501504, 1);
        tabRow.setVisibility(temperatureMode ? View.VISIBLE : View.GONE);
        slider.setVisibility(temperatureMode ? View.GONE : View.VISIBLE);
        int cachedFan = callback.getCachedValue(268567040, 8);
        // Stays -1 if the cached value matches none of the three codes, and then no tab is
        // highlighted.
        int selected = -1;
        for (int index = 0; index < 3; index++) {
            if (ClimateController.fanCodes[index] == cachedFan) {
                selected = index;
                break;
            }
        }
        for (int index = 0; index < modeViews.length; index++) {
            // The active tab gets white (-1) and a filled background; the others get the accent
            // color and no background.
            boolean active = index == selected;
            if (modeViews[index] instanceof TextView) {
                ((TextView) modeViews[index]).setTextColor(active ? -1 : SplitScreenUtils.accentColor);
            } else {
                ((ImageView) modeViews[index]).setColorFilter(active ? -1 : SplitScreenUtils.accentColor);
            }
            modeViews[index].setBackground(active
                    ? new StateBackground(3, SplitScreenUtils.floatDpToPx(getContext(), 60.0f), SplitScreenUtils.floatDpToPx(getContext(), 1.5f))
                    : null);
        }
        if (selectedMode == 0) {
            int cachedUltra = callback.getCachedValue(268566784, 8);
            // Only values 1 to 9 above the base count: 268566787 gives level 3, and anything
            // outside that range gives 0.
            int level = cachedUltra >= 268566785 && cachedUltra < 268566794 ? cachedUltra - 268566784 : 0;
            showLevel(level);
        }
    }

    public final void showLevel(int level) {
        speedText.setText(level == 0 ? "—" : String.valueOf(level));
        LayoutParams params = (LayoutParams) thumb.getLayoutParams();
        // Each level adds a ninth of this view's width, with 84 dp as the minimum: at 900 px wide,
        // level 3 gives 300 px and level 9 the full 900. Multiplying before dividing makes the
        // integer division round only once.
        params.width = Math.max(SplitScreenUtils.floatDpToPx(getContext(), 84.0f), getWidth() * level / 9);
        thumb.setLayoutParams(params);
        // At level 0 the text shows a dash and the thumb is hidden but keeps its layout space.
        thumb.setVisibility(level == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Deferred with post so the work runs after this size change rather than inside
        // onSizeChanged.
        post(new DispatchRunnable2(3, this));
    }
}
