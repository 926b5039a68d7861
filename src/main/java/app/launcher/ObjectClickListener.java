package app.launcher;

import android.view.View;

import com.renverix.atlaslauncher.SettingsActivity;

/** Routes clicks to a stored object + per-view index; mode picks the target type. */
public final class ObjectClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int arg;

    public ObjectClickListener(Object target, int arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: {  // flip the boolean property
                ClimateController state = ((ClimatePanel) target).climateState;
                // Flips the property between 1 and 0, reading and writing with the same arg and
                // Integer.MIN_VALUE.
                state.setValue(arg, Integer.MIN_VALUE, state.isEnabled(arg, Integer.MIN_VALUE) ? 0 : 1);
                break;
            }
            case 1: {
                ClimateController controller = (ClimateController) target;
                // arg indexes fanCodes. An index out of range throws
                // ArrayIndexOutOfBoundsException.
                int value = ClimateController.fanCodes[arg];
                if (!controller.isEnabled(268501504, 1)) {
                    // not on yet: switch it on and apply the value later
                    controller.setValue(268501504, 1, 1);
                    // The level is sent 900 ms later by WindowFlagRunnable rather than right after the
                    // switch-on request.
                    controller.mainHandler.postDelayed(new WindowFlagRunnable(controller, value, 1), 900L);
                } else {
                    controller.setValue(268567040, 8, value);
                }
                break;
            }
            // Any other mode casts target to SettingsActivity. Another type throws
            // ClassCastException.
            default: ((SettingsActivity) target).selectTab(arg); break;
        }
    }
}
