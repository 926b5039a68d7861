package app.launcher;

import android.view.View;

/**
 * Each click shifts the offset by 0.5° and then refreshes the display, which also re-enables or
 * disables the buttons at the ±4° limits.
 */
public final class TempStepClickListener implements View.OnClickListener {
    /** 0 = уменьшить, иначе увеличить. */
    public final int butt;

    public final ClimateController controller;
    public final TempDisplayUpdater updater;

    public TempStepClickListener(ClimateController controller, TempDisplayUpdater updater, int direction) {
        this.butt = direction;
        this.controller = controller;
        this.updater = updater;
    }

    @Override
    public void onClick(View view) {
        switch (this.butt) {
            case 0:
                // шаг −0.5°
                // No range check here; the range is kept only by the updater disabling the
                // buttons.
                controller.setTempOffset(controller.getTempOffset() - 0.5f);
                this.updater.run();
                return;
            default:
                // шаг +0.5°
                controller.setTempOffset(controller.getTempOffset() + 0.5f);
                this.updater.run();
                return;
        }
    }
}
