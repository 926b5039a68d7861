/*
 * Reacts to a view's layout change only when its width or height differs from before, and runs one
 * of three HomeActivity updates chosen by the action type. A move that keeps the size, such as
 * 0..100 becoming 10..110, triggers nothing.
 */
package app.launcher;

import android.view.View;

import com.renverix.atlaslauncher.HomeActivity;

/**
 * Layout change forwarder that hands off to one of three
 * {@link HomeActivity} refresh paths when the view's size actually changes.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int actionType;
    public final HomeActivity activity;

    public LayoutChangeListener(HomeActivity activity, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.actionType) {
            case 0:
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    // Posted to the view's queue rather than run inline, so the HomeActionTask of
                    // type 20 runs after this layout callback returns.
                    view.post(new HomeActionTask(activity, 20));
                    return;
                }
                return;
            case 1:
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.updateStatusBarTint();
                    return;
                }
                return;
            default:
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.showIndicator();
                    return;
                }
                return;
        }
    }
}
