/*
 * Shows a brief overlay card for a climate or display setting. The card has an icon, a label, a
 * large value and a horizontal bar, and it cannot be focused or touched. The first call to show
 * builds the views and window parameters once and keeps them in fields. Every call then refreshes
 * the texts and swaps the bar fill. It also animates from the stored progress toward the new
 * value, moves the window if needed and fades the card in. The card stays up while calls keep
 * coming, because each call pushes the hide task 1500 ms further out on a main-looper handler.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.GestureFilterService;

public final class ClimateOverlay {
    /**
     * These colours are shared by the card: the background, the track grey used for the border and
     * the bar groove, two text shades, and the colours of the two bar fills.
     */
    public static final int colorBackground = Color.rgb(35, 37, 40);
    public static final int colorTrack = Color.rgb(64, 67, 71);
    public static final int colorValueText = Color.rgb(241, 242, 244);
    public static final int colorLabelText = Color.rgb(196, 199, 202);
    public static final int colorAccent = Color.rgb(46, 150, 246);
    public static final int colorGradientStart = Color.rgb(46, 150, 246);
    public static final int colorGradientEnd = Color.rgb(240, 110, 60);

    public final GestureFilterService service;
    public final WindowManager windowManager;
    /**
     * This handler is bound to the main looper, so the hide task runs on the UI thread that owns
     * the overlay views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One hide runnable is reused, so show can remove the pending copy before it posts it again.
     */
    public final FadeOutTask hideTask = new FadeOutTask(this, 0);

    public LinearLayout panel;
    public ImageView icon;
    public TextView titleView;
    public TextView valueView;
    public View barView;
    /**
     * The bar view has two fills. activeBar is a start-to-end gradient used for features 2 and 3.
     * inactiveBar is the flat accent colour used for every other feature.
     */
    public ClipDrawable inactiveBar;
    public ClipDrawable activeBar;
    public WindowManager.LayoutParams windowParams;
    public ValueAnimator animator;
    /**
     * The next bar animation starts from this value, not from zero.
     */
    public float progress;

    public ClimateOverlay(GestureFilterService service) {
        this.service = service;
        this.windowManager = service.getSystemService(WindowManager.class);
    }

    /**
     * Scales dp by the current display density and rounds to the nearest pixel. At density 1.5,
     * dpToPx(36) gives 54.
     */
    public final int dpToPx(int dp) {
        return Math.round(service.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * value must not be empty, because its first character picks the text size. value2 is the bar
     * target passed to the animator. Without overlay permission the call does nothing and does not
     * schedule a hide.
     */
    public final void show(int feature, String label, String value, float value2) {
        if (!Settings.canDrawOverlays(service)) {
            return;
        }
        // 8388611 is Gravity.START, so both clip drawables are revealed from the leading edge.
        int gravity = 8388611;
        // The views are built only on the first call, and later calls reuse them and windowParams.
        if (panel == null) {
            panel = new LinearLayout(service);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dpToPx(36), dpToPx(30), dpToPx(36), dpToPx(36));
            float radius = dpToPx(36);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(colorBackground);
            bg.setCornerRadius(radius);
            bg.setStroke(dpToPx(1), colorTrack);
            panel.setBackground(bg);
            panel.setElevation(dpToPx(12));
            // The card starts fully transparent, so the fade-in at the end of show can be seen the
            // first time it appears.
            panel.setAlpha(0.0f);
            
            LinearLayout header = new LinearLayout(service);
            header.setGravity(Gravity.CENTER_VERTICAL);
            icon = new ImageView(service);
            header.addView(icon, new LinearLayout.LayoutParams(dpToPx(38), dpToPx(38)));
            
            titleView = new TextView(service);
            titleView.setTextColor(colorLabelText);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
            titleView.setTypeface(SplitScreenUtils.getInterTypeface(titleView.getContext(), 700));
            titleView.setPadding(dpToPx(14), 0, 0, 0);
            header.addView(titleView);
            panel.addView(header);
            
            valueView = new TextView(service);
            valueView.setTextColor(colorValueText);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 104.0f);
            valueView.setTypeface(SplitScreenUtils.getInterTypeface(valueView.getContext(), 700));
            valueView.setIncludeFontPadding(false);
            valueView.setSingleLine(true);
            
            LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueLp.topMargin = dpToPx(14);
            valueLp.bottomMargin = dpToPx(26);
            panel.addView(valueView, valueLp);
            
            FrameLayout track = new FrameLayout(service);
            float barRadius = dpToPx(7);
            GradientDrawable trackBg = new GradientDrawable();
            trackBg.setColor(colorTrack);
            trackBg.setCornerRadius(barRadius);
            track.setBackground(trackBg);
            
            GradientDrawable activeBg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, 
                    new int[]{colorGradientStart, colorGradientEnd});
            activeBg.setCornerRadius(dpToPx(7));
            
            // The orientation argument 1 is ClipDrawable.HORIZONTAL, so the drawable's level
            // controls how much of the fill's width is drawn.
            activeBar = new ClipDrawable(activeBg, gravity, 1);
            
            GradientDrawable accentBg = new GradientDrawable();
            accentBg.setColor(colorAccent);
            accentBg.setCornerRadius(dpToPx(7));
            
            inactiveBar = new ClipDrawable(accentBg, gravity, 1);
            
            barView = new View(service);
            track.addView(barView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            
            panel.addView(track, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(14)));
            
            int width = dpToPx(460);
            // NOT_FOCUSABLE and NOT_TOUCHABLE let input pass through to the windows below. The
            // translucent format keeps the rounded corners see-through.
            windowParams = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            // Zero turns off the system window animation, which leaves the alpha fade as the only
            // transition.
            windowParams.windowAnimations = 0;
        }
        
        // Features 2 and 3 get the temperature icon and the gradient bar. Feature 5 gets the fan
        // icon. Any other feature gets the brightness icon and the flat bar.
        boolean isAllowed = (feature == 2 || feature == 3);
        icon.setImageResource(isAllowed ? R.drawable.ic_temperature : 
                            (feature == 5 ? R.drawable.ic_fan : R.drawable.ic_brightness));
        titleView.setText(label);
        valueView.setText(value);
        // A value that starts with a letter is drawn at 72sp so it fits the 460dp-wide card. A
        // value that starts with any other character keeps 104sp.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Character.isLetter(value.charAt(0)) ? 72.0f : 104.0f);
        barView.setBackground(isAllowed ? activeBar : inactiveBar);
        
        // The running animation is cancelled before the new one is built, so two animators never
        // drive the bar at the same time.
        if (animator != null) {
            animator.cancel();
        }
        ValueAnimator anim = ValueAnimator.ofFloat(progress, value2);
        animator = anim;
        anim.setDuration(160L);
        animator.addUpdateListener(new ValueUpdateListener(0, this));
        animator.start();
        
        // Gravity 1 is CENTER_HORIZONTAL, 8388611 is START, 8388613 is END, and 0x30 adds TOP.
        // Feature 2 docks the card at top-start, feature 3 at top-end, and any other feature at
        // top-centre.
        int grav = 1;
        if (feature == 2) {
            grav = 8388611;
        } else if (feature == 3) {
            grav = 8388613;
        }
        int layoutGravity = grav | 0x30;
        // The window layout changes only when the docking side changes or the card is not
        // attached. For example, feature 2 followed by feature 3 switches from START to END and
        // calls updateViewLayout. Two feature-5 calls in a row skip this block.
        if (windowParams.gravity != layoutGravity || panel.getParent() == null) {
            windowParams.gravity = layoutGravity;
            windowParams.y = 112;
            // The offsets 112 and 48 are raw pixels, not dp. A centred card gets no horizontal
            // offset.
            windowParams.x = (grav == 1) ? 0 : 48;
            if (panel.getParent() == null) {
                windowManager.addView(panel, windowParams);
            } else {
                windowManager.updateViewLayout(panel, windowParams);
            }
        }
        
        // Any running property animation on the card is cancelled, so the 120 ms fade to full
        // alpha starts cleanly. Setting VISIBLE undoes any earlier hiding.
        panel.animate().cancel();
        panel.setVisibility(View.VISIBLE);
        panel.animate().alpha(1.0f).setDuration(120L).start();
        // The pending hide is removed first, so only the timer from the latest call counts.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 1500L);
    }
}
