package app.launcher;

/**
 * Toggles one on/off vehicle setting per mode through the panel's climate controller. It reads the
 * current state, then writes 1 if the setting was off and 0 if it was on. Modes 0 and 1 and the
 * default read through controller.isEnabled, using the same id and area they write. Modes 2 and 3
 * read through panel.isFeatureOn for areas 8 and 4 of one id. Mode 4 reads
 * controller.isFeatureAvailable.
 */
public final class FlagToggleTask implements Runnable {
    public final int mode;
    public final ClimatePanel panel;

    public FlagToggleTask(ClimatePanel panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void run() {
        ClimateController controller = this.panel.climateState;
        switch (mode) {
            case 0:
                controller.setValue(268501504, 1, !controller.isEnabled(268501504, 1) ? 1 : 0);
                return;
            case 1:
                controller.setValue(268501760, Integer.MIN_VALUE, !controller.isEnabled(268501760, Integer.MIN_VALUE) ? 1 : 0);
                return;
            case 2:
                controller.setValue(553844992, 8, !panel.isFeatureOn(8) ? 1 : 0);
                return;
            case 3:
                controller.setValue(553844992, 4, !panel.isFeatureOn(4) ? 1 : 0);
                return;
            case 4:
                controller.setValue(553779456, 536870912, !controller.isFeatureAvailable() ? 1 : 0);
                return;
            // Any mode other than 0 to 4 lands here.
            default:
                controller.setValue(554041600, Integer.MIN_VALUE, !controller.isEnabled(554041600, Integer.MIN_VALUE) ? 1 : 0);
                return;
        }
    }
}
