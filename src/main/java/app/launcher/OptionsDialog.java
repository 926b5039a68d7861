/*
 * Builds and shows a modal menu in one static call. A dimmed full-screen backdrop holds a rounded
 * card with a single-line title, one row per menu item and a Cancel label. Taps on the backdrop,
 * on each row and on Cancel go to separate dispatcher objects bound to the dialog, while taps on
 * the card itself are absorbed. All sizes are given in dp and converted through dp().
 */
package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Modal options menu styled as a fullscreen title + rounded selectable rows. */
public final class OptionsDialog extends Dialog {
    public OptionsDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Builds the whole dialog and shows it in one call. Each row gets its own ClickDispatcher,
     * and the backdrop and Cancel get their own listeners.
     */
    public static void show(Activity activity, String title, ArrayList<MenuItem> actions) {
        // The fullscreen translucent theme without a title bar lets the backdrop cover the whole
        // screen.
        OptionsDialog dialog = new OptionsDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0x73000000);
        root.setOnClickListener(new ActionClickListener3(1, dialog));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // A clickable card consumes taps inside it, so they don't reach the backdrop's listener.
        card.setClickable(true);
        card.setPadding(dialog.dp(36), dialog.dp(28), dialog.dp(36), dialog.dp(22));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFF14111F);
        panel.setCornerRadius(dialog.dp(44));
        card.setBackground(new LayerDrawable(new Drawable[]{
                panel, new StateBackground(1, dialog.dp(44), dialog.dp(2))}));
        // The card is 62% of the screen width, e.g. 1920 px gives 1190 px after rounding 1190.4,
        // and as tall as its content, centred.
        int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.62f);
        root.addView(card, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView heading = SplitScreenUtils.createTextView(activity, title, 30, SplitScreenUtils.idleTextColor, true);
        heading.setSingleLine(true);
        // Long titles are cut to one line ending in an ellipsis.
        heading.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(heading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        for (MenuItem item : actions) {
            TextView row = SplitScreenUtils.createTextView(activity, item.title, 24,
                    SplitScreenUtils.idleTextColor, false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dialog.dp(24), 0, dialog.dp(24), 0);
            row.setBackground(new StateBackground(2,
                    dialog.dp(24), dialog.dp(1.5f)));
            row.setOnClickListener(new ClickDispatcher(dialog, item, 0));
            // Each row is 76 dp tall with 12 dp above it, so n items add n×88 dp to the card's
            // height.
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dialog.dp(76));
            rp.topMargin = dialog.dp(12);
            card.addView(row, rp);
        }

        TextView cancel = SplitScreenUtils.createActionLabel(activity, "Отмена",
                22, new DispatchRunnable2(0, dialog));
        cancel.setPadding(dialog.dp(32), 0, dialog.dp(32), 0);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dialog.dp(64));
        cp.topMargin = dialog.dp(14);
        // Cancel is only as wide as its text and sits at the card's end edge.
        cp.gravity = Gravity.END;
        card.addView(cancel, cp);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background and match-parent layout let only the root's dim
            // colour show across the whole screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
    }

    /**
     * Converts dp to pixels for this dialog's context; callers pass values such as 24 or 1.5.
     */
    public final int dp(float value) {
        return SplitScreenUtils.floatDpToPx(getContext(), value);
    }
}
