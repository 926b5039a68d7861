/*
 * Turns a horizontal touch on the speed selector into a level from 1 to 9. Down and move show that
 * level as a preview, release writes it to the climate controller, and cancel clears the preview
 * and refreshes.
 */
package app.launcher;

import android.view.MotionEvent;
import android.view.View;

/**
 * Maps a horizontal touch position on the selector to a level from 1 to 9.
 */
public final class ValueTouchListener implements View.OnTouchListener {

    public final SpeedSelectorView owner;
    public final ClimateController panel;

    public ValueTouchListener(SpeedSelectorView owner, ClimateController panel) {
        this.owner = owner;
        this.panel = panel;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        // At x = 150 on a 300px-wide view, frac is 0.5, so the value is 1 + round(4) = 5. Touches
        // past either edge clamp to 1 or 9. Math.max(1, width) avoids dividing by zero before
        // layout.
        float frac = Math.max(0f, Math.min(1f, e.getX() / Math.max(1, v.getWidth())));
        int value = 1 + Math.round(frac * 8);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                owner.selectedMode = value;
                owner.showLevel(value);
                break;
            case MotionEvent.ACTION_UP: {
                // The clamped level is offset by the same constant that the non-delayed branch
                // passes as the property id.
                int level = Math.max(1, Math.min(9, value)) + 268566784;
                // If the flag property is on, clear it first and apply the level after a delay
                if (panel.isEnabled(268501504, 1)) {
                    panel.setValue(268501504, 1, 0);
                    panel.mainHandler.postDelayed(new WindowFlagRunnable(panel, level, 0), 900L);
                } else {
                    panel.setValue(268566784, 8, level);
                }
                // Unlike cancel, release clears the selection without calling refresh.
                owner.selectedMode = 0;
                break;
            }
            default:
                /* CANCEL */
                owner.selectedMode = 0;
                owner.refresh();
                break;
        }
        return true;
    }
}
