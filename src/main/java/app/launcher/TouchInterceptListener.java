/*
 * Touch listener picked by mode. Modes 0 to 2 are identical: on ACTION_DOWN they stop the parent
 * from intercepting, then return false so the view still handles the event. Any other mode
 * consumes every event, and on a touch down it removes the overlay divider, fades the menu panel
 * back in and schedules auto-hide.
 */
package app.launcher;

import android.view.MotionEvent;
import android.view.View;

/** Modes 0-2: an {@code ACTION_DOWN} disallows parent intercepts so scrollable
 *  children keep their touches. Other modes: a touch down removes the overlay
 *  divider and brings the menu panel back. */
public final class TouchInterceptListener implements View.OnTouchListener {

    public final int mode;

    public TouchInterceptListener(int mode) {
        this.mode = mode;
    }

    @Override public boolean onTouch(View v, MotionEvent ev) {
        switch (mode) {
            // The parent check matters because a detached view has no parent to receive the
            // request.
            case 0: if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case 1: if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case 2: if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default: if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (OverlayManager.dividerView != null) {
                        // removeView throws if the divider is no longer attached; that is caught,
                        // and the reference is cleared in either case.
                        try { OverlayManager.windowManager.removeView(OverlayManager.dividerView); }
                        catch (RuntimeException e) { /* not attached */ }
                        OverlayManager.dividerView = null;
                    }
                    if (OverlayManager.menuPanel != null) {
                        // The running animation is cancelled so the new fade starts from the
                        // panel's current alpha, reaching full opacity in 180 ms.
                        OverlayManager.menuPanel.animate().cancel();
                        OverlayManager.menuPanel.animate().alpha(1f).setDuration(180).start();
                        OverlayManager.scheduleAutoHide();
                    }
                }
                // Returns true for every event in this mode, not only ACTION_DOWN, so the view
                // consumes all of its touches.
                return true;
        }
        return false;
    }
}
