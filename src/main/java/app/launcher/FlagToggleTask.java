package app.launcher;

/**
 * Each mode flips one value on the climate controller by reading its current state and writing the
 * opposite as 1 or 0. Any mode outside 0 to 4 falls through to the default toggle.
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
        switch (mode) {
            case 0:
                ClimateController controller = this.panel.climateState;
                controller.setValue(268501504, 1, !controller.isEnabled(268501504, 1) ? 1 : 0);
                return;
            case 1:
                ClimateController controller2 = this.panel.climateState;
                controller2.setValue(268501760, Integer.MIN_VALUE, !controller2.isEnabled(268501760, Integer.MIN_VALUE) ? 1 : 0);
                return;
            case 2:
                ClimatePanel panel = this.panel;
                // Modes 2 and 3 read the current state through the panel's isFeatureOn, not
                // through the controller.
                int next = !panel.isFeatureOn(8) ? 1 : 0;
                panel.climateState.setValue(553844992, 8, next);
                return;
            case 3:
                ClimatePanel panel2 = this.panel;
                int next2 = !panel2.isFeatureOn(4) ? 1 : 0;
                panel2.climateState.setValue(553844992, 4, next2);
                return;
            case 4:
                ClimateController controller3 = this.panel.climateState;
                // The new value is the inverse of isFeatureAvailable, not of the value being
                // written.
                controller3.setValue(553779456, 536870912, !controller3.isFeatureAvailable() ? 1 : 0);
                return;
            default:
                ClimateController controller4 = this.panel.climateState;
                controller4.setValue(554041600, Integer.MIN_VALUE, !controller4.isEnabled(554041600, Integer.MIN_VALUE) ? 1 : 0);
                return;
        }
    }
}
