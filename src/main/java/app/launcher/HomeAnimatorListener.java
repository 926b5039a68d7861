package app.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.renverix.atlaslauncher.HomeActivity;

public final class HomeAnimatorListener extends AnimatorListenerAdapter {
    public final HomeActivity activity;

    public HomeAnimatorListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        activity.wallpaperOverlay.setImageDrawable(null);
        activity.wallpaperView.setImageAlpha(255);
    }
}
