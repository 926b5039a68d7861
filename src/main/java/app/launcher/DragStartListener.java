/*
 * Long-press handler that marks one tile as dragged and lifts it. The one-element arrays are
 * shared by reference, so writes to slot 0 are seen by every other holder of the same arrays.
 */
package app.launcher;

import android.view.View;

/** Starts dragging a panel tile on long press, with lift and haptic feedback */
public final class DragStartListener implements View.OnLongClickListener {
    public final MediaPanel panel;
    public final boolean[] dragActive;
    public final int[] draggedIndex;
    public final int index;

    public DragStartListener(MediaPanel panel, boolean[] dragActive, int[] draggedIndex, int index) {
        this.panel = panel;
        this.dragActive = dragActive;
        this.draggedIndex = draggedIndex;
        this.index = index;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.dragActive[0] = true;
        this.draggedIndex[0] = this.index;
        view.getParent().requestDisallowInterceptTouchEvent(true);
        view.setTranslationZ(SplitScreenUtils.floatDpToPx(this.panel.homeActivity, 12.0f));
        view.animate().scaleX(1.1f).scaleY(1.1f).alpha(0.85f).setDuration(120L).start();
        view.performHapticFeedback(0);
        // Returning true consumes the long press, so no ordinary click fires when the finger
        // lifts.
        return true;
    }
}
