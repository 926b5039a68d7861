package app.launcher;

import android.app.ActivityManager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for one task card in OpenAppsPanel. An upward swipe past a quarter of the card's
 * height dismisses the task, a shorter one springs back, and a tap switches to it. Gesture state
 * lives in the arrays downPos and swiping passed in by the creator, and is reset on each down.
 */
public final class TaskSwipeListener implements android.view.View.OnTouchListener {
    public final OpenAppsPanel owner;
    public final float[] downPos;
    public final boolean[] swiping;
    public final int slop;
    public final int viewHeight;
    public final ActivityManager.RunningTaskInfo taskInfo;

    public TaskSwipeListener(OpenAppsPanel owner, float[] downPos, boolean[] swiping, int slop,
            int viewHeight, ActivityManager.RunningTaskInfo taskInfo) {
        this.owner = owner;
        this.downPos = downPos;
        this.swiping = swiping;
        this.slop = slop;
        this.viewHeight = viewHeight;
        this.taskInfo = taskInfo;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        OpenAppsPanel panel = owner;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos[0] = ev.getRawX();
                downPos[1] = ev.getRawY();
                swiping[0] = false;
                return true;
            case MotionEvent.ACTION_UP:
                // When not swiping, only a release that moved less than slop pixels counts as a
                // tap; larger moves do nothing.
                if (swiping[0]) {
                    // Swiped up far enough: fly the card away and remove the task.
                    float dismissWeight = 0.25f;
                    // Example: with viewHeight 200, a card lifted more than 50px is dismissed.
                    if (-v.getTranslationY() > viewHeight * dismissWeight) {
                        int taskId = taskInfo.taskId;
                        v.animate().translationY(-panel.getPanelHeight() * 1.4f)
                                .alpha(0.0f).setDuration(240)
                                .withEndAction(new DispatchRunnable(panel, v, 1)).start();
                        // UiTask runs with the task id on a new thread while the card is still
                        // animating.
                        new Thread(new UiTask(panel, taskId, 0)).start();
                        return true;
                    }
                    v.animate().translationY(0.0f).alpha(1.0f).setDuration(240).start();
                    return true;
                }
                // A tap: close the panel and switch to the task.
                if (Math.hypot(ev.getRawX() - downPos[0], ev.getRawY() - downPos[1]) < slop) {
                    panel.fadeOut();
                    new Thread(new DispatchRunnable(panel, taskInfo, 2)).start();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - downPos[1];
                float dx = ev.getRawX() - downPos[0];
                // A swipe starts once the finger is more than slop pixels up and the upward
                // distance is more than half the sideways one; dy -20, dx 30 and slop 10 qualify,
                // since 40 > 30. Disallowing intercept stops the parent from taking the gesture.
                if (!swiping[0] && -dy > slop && -dy * 2.0f > Math.abs(dx)) {
                    swiping[0] = true;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping[0]) {
                    v.setTranslationY(Math.min(0.0f, dy));
                    // Downward moves are clamped to 0, and alpha falls linearly: viewHeight 200
                    // and dy -80 give 1 - 80/160 = 0.5.
                    v.setAlpha(Math.min(0.0f, dy) / (viewHeight * 0.8f) + 1.0f);
                    return true;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.animate().translationY(0.0f).alpha(1.0f).setDuration(240).start();
                return true;
            default:
                return true;
        }
    }
}
