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
        HomeActivity homeActivity = this.activity;
        homeActivity.wallpaperOverlay.setImageDrawable(null);
        homeActivity.wallpaperView.setImageAlpha(255);
    }
}
