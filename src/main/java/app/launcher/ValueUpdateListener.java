package app.launcher;

import android.animation.ValueAnimator;

import com.renverix.atlaslauncher.HomeActivity;

/** Applies value-animator ticks to the target chosen by mode: the
 *  {@link ClimateOverlay}'s two bar levels, the {@link HomeActivity}
 *  wallpaper alpha, or the {@link MediaPanel} station scroll position. */
public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final Object target;

    public ValueUpdateListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0: {
                    ClimateOverlay o = (ClimateOverlay) target;
                    // The animator must produce Float values, or this cast throws.
                    o.progress = (float) animation.getAnimatedValue();
                    // Progress 0..1 maps to the drawable level range 0..10000, so 0.5 gives 5000.
                    // Both bars get the same level.
                    o.activeBar.setLevel(Math.round(o.progress * 10000f));
                    o.inactiveBar.setLevel(Math.round(o.progress * 10000f)); }
                break;
            case 1:
                    ((HomeActivity) target).wallpaperView.setImageAlpha((int) animation.getAnimatedValue());
                break;
            // Scrolls vertically only, and x stays 0.
            default: ((MediaPanel) target).stationScroll.scrollTo(0, (int) animation.getAnimatedValue()); break;
        }
    }
}
