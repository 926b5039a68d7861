/*
 * Builds the cells of a status bar button row and manages one popup slider window added through
 * the WindowManager. Buttons route taps through ClickDispatcher to their actions, and openHome
 * runs the right action and then starts HomeActivity. showPopup toggles a slider popup positioned
 * above its anchor, and hidePopup removes it. Only one popup exists at a time; it is held in
 * popupView and tagged with the anchor that opened it.
 */
package app.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;

/**
 * Owns the lifecycle of the Gee status bar button row + popup slider
 * panel. Holds references to the parent {@link GeeStatusBar} so it
 * can create label cells and the popup container view.
 */
public final class StatusBarController {
    public FrameLayout container;
    /**
     * Null while no popup is shown; its tag is the anchor view, used to detect a repeat tap.
     */
    public BackKeyLayout popupView;
    public final GeeStatusBar statusBar;
    public final StatusBarRunnable leftAction;
    public final StatusBarRunnable centerAction;
    public final StatusBarRunnable rightAction;
    public final StatusBarBooleanSupplier popupFactory;
    public final WindowManager windowManager;

    /**
     * Both preferences default to true, so the bar is on unless either one is explicitly set to
     * false.
     */
    public static boolean isBarEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("gee_status_bar", true) && prefs.getBoolean("nav_bar_enabled", true);
    }

    public StatusBarController(GeeStatusBar statusBar, StatusBarRunnable leftAction, StatusBarRunnable centerAction, StatusBarRunnable rightAction, StatusBarBooleanSupplier popupFactory) {
        this.statusBar = statusBar;
        this.leftAction = leftAction;
        this.centerAction = centerAction;
        this.rightAction = rightAction;
        this.popupFactory = popupFactory;
        this.windowManager = statusBar.getSystemService(WindowManager.class);
    }

    public final void hidePopup() {
        // Returns early when nothing is shown, so showPopup can call it every time.
        if (this.popupView == null) {
            return;
        }
        this.windowManager.removeView(this.popupView);
        this.popupView = null;
    }

    public final void addDivider(LinearLayout row) {
        View divider = new View(this.statusBar);
        divider.setBackgroundColor(654311423);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(this.statusBar, 2.0f), SplitScreenUtils.floatDpToPx(this.statusBar, 64.0f));
        lp.leftMargin = SplitScreenUtils.floatDpToPx(this.statusBar, 6.0f);
        lp.rightMargin = SplitScreenUtils.floatDpToPx(this.statusBar, 6.0f);
        row.addView(divider, lp);
    }

    public final void openHome(String flag) {
        this.rightAction.run();
        Intent homeIntent = new Intent(this.statusBar, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (flag != null) {
            // When flag is non-null, it is used as a boolean extra key set to true.
            homeIntent.putExtra(flag, true);
        }
        this.statusBar.startActivity(homeIntent);
    }

    public final LinearLayout addButton(LinearLayout row, int glyph, String label, Runnable action) {
        LinearLayout cell = new LinearLayout(this.statusBar);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setContentDescription(label);
        cell.addView(SplitScreenUtils.createIcon(this.statusBar, glyph, SplitScreenUtils.idleTextColor), new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(this.statusBar, 46.0f), SplitScreenUtils.floatDpToPx(this.statusBar, 46.0f)));
        TextView caption = SplitScreenUtils.createTextView(this.statusBar, label, 17.0f, SplitScreenUtils.accentColor, false);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = SplitScreenUtils.floatDpToPx(this.statusBar, 8.0f);
        cell.addView(caption, captionParams);
        ColorStateList ripple = ColorStateList.valueOf(872415231);
        GradientDrawable pillMask = new GradientDrawable();
        pillMask.setColor(-1);
        pillMask.setCornerRadius(SplitScreenUtils.floatDpToPx(this.statusBar, 28.0f));
        cell.setBackground(new RippleDrawable(ripple, null, pillMask));
        // A null action leaves the cell without a click listener.
        if (action != null) {
            cell.setOnClickListener(new ClickDispatcher(this, action, 1));
        }
        row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        return cell;
    }

    public final void showPopup(View anchor, VerticalSliderView slider) {
        // Computed before hidePopup clears popupView. Tapping the same anchor only closes the
        // popup, tapping a different one replaces it, and a null slider just closes any open
        // popup.
        boolean sameAnchor = this.popupView != null && anchor.equals(this.popupView.getTag());
        hidePopup();
        if (!sameAnchor && slider != null) {
            this.popupView = new BackKeyLayout(this, this.statusBar, 1);
            this.popupView.setTag(anchor);
            this.popupView.setFocusableInTouchMode(true);
            this.popupView.setOnTouchListener(new SeekTouchListener(0, this));
            int[] anchorXY = new int[2];
            anchor.getLocationOnScreen(anchorXY);
            int popupWidth = SplitScreenUtils.floatDpToPx(this.statusBar, 150.0f);
            int popupHeight = SplitScreenUtils.floatDpToPx(this.statusBar, 460.0f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(popupWidth, popupHeight, Gravity.START | Gravity.TOP);
            // Centres the popup horizontally on the anchor but keeps it at least 10 dp from the
            // left. With anchor x 400, width 100 and a 300 px popup, the margin is 400 + 50 - 150
            // = 300.
            lp.leftMargin = Math.max(SplitScreenUtils.floatDpToPx(this.statusBar, 10.0f), anchorXY[0] + (anchor.getWidth() / 2) - (popupWidth / 2));
            // The overlay window stops 150 px above the screen bottom; on a display 1080 px high
            // it is 930 px tall.
            int statusBarBottom = this.statusBar.getResources().getDisplayMetrics().heightPixels - 150;
            // Places the slider so its bottom sits 16 dp above the window's bottom; at density 1
            // the margin is 930 - 16 - 460 = 454.
            lp.topMargin = (statusBarBottom - SplitScreenUtils.floatDpToPx(this.statusBar, 16.0f)) - popupHeight;
            this.popupView.addView(slider, lp);
            // A full-width application overlay window; its height is then cut to statusBarBottom
            // and pinned to the top.
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 768, PixelFormat.TRANSLUCENT);
            wlp.height = statusBarBottom;
            wlp.gravity = Gravity.TOP;
            this.windowManager.addView(this.popupView, wlp);
            // Focus is requested after the view is attached, because setFocusableInTouchMode alone
            // doesn't give it key focus.
            this.popupView.requestFocus();
        }
    }
}
