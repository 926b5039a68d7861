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
                state.setProperty(arg, Integer.MIN_VALUE, state.isPropertyOn(arg, Integer.MIN_VALUE) ? 0 : 1);
                break;
            }
            case 1: {
                ClimateController controller = (ClimateController) target;
                // arg indexes fanLevels. An index out of range throws
                // ArrayIndexOutOfBoundsException.
                int value = ClimateController.fanLevels[arg];
                if (!controller.isPropertyOn(268501504, 1)) {
                    // not on yet: switch it on and apply the value later
                    controller.setProperty(268501504, 1, 1);
                    // The level is sent 900 ms later by ClimateTask rather than right after the
                    // switch-on request.
                    controller.handler.postDelayed(new ClimateTask(controller, value, 1), 900L);
                } else {
                    controller.setProperty(268567040, 8, value);
                }
                break;
            }
            // Any other mode casts target to SettingsActivity. Another type throws
            // ClassCastException.
            default: ((SettingsActivity) target).selectTab(arg); break;
        }
    }
}
