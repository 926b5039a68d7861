/*
 * Records the down position in the shared two-element array and dismisses the panel on release. It
 * dismisses only when the straight-line distance the finger moved is less than touchSlop pixels.
 */
package app.launcher;

import android.view.MotionEvent;
import android.view.View;

// dismisses on a tap, unless the finger moved further than touchSlop
public final class TapListener implements View.OnTouchListener {

    public final OpenAppsPanel handler;
    public final float[] downPoint;
    public final int touchSlop;

    public TapListener(OpenAppsPanel handler, float[] downPoint, int touchSlop) {
        this.handler = handler;
        this.downPoint = downPoint;
        this.touchSlop = touchSlop;
    }

    @Override public boolean onTouch(View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPoint[0] = e.getX(); downPoint[1] = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(e.getX() - downPoint[0], e.getY() - downPoint[1]) < touchSlop) {
            handler.dismiss();
        }
        // Every event is consumed; returning false on DOWN would stop the matching UP from
        // arriving here.
        return true;
    }
}
