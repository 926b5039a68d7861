/*
 * Refreshes the sensor-correction display from the controller's current offset. It sets a signed
 * value label and an explanatory hint, and turns off the minus or plus button at the −4 or +4
 * limit. It only reads the controller, so callers run it after every change to the offset.
 */
package app.launcher;

import android.widget.Button;
import android.widget.TextView;

/** Обновляет отображение поправки датчика температуры и кнопок −/+. */
public final class TempDisplayUpdater implements Runnable {
    public final ClimateController controller;
    public final TextView tempText;
    public final TextView hintText;
    public final Button decreaseButton;
    public final Button increaseButton;

    public TempDisplayUpdater(
            ClimateController controller,
            TextView tempText,
            TextView hintText,
            Button decreaseButton,
            Button increaseButton) {
        this.controller = controller;
        this.tempText = tempText;
        this.hintText = hintText;
        this.decreaseButton = decreaseButton;
        this.increaseButton = increaseButton;
    }

    @Override
    public void run() {
        float offset = this.controller.getTempOffset();
        String offsetText =
                offset == 0.0f
                        ? "0°"
                        : (offset > 0.0f ? "+" : "−")
                                + ClimatePanel.formatTemperature(Math.abs(offset));
        this.tempText.setText(offsetText);
        String hintText;
        // A positive offset means the sensor reads too high, so the cabin is colder by the offset.
        // A negative offset means the cabin is warmer by its magnitude.
        if (offset == 0.0f) {
            hintText = "Датчик показывает верно";
        } else if (offset > 0.0f) {
            hintText =
                    "Датчик завышает: в салоне на "
                            + ClimatePanel.formatTemperature(offset)
                            + " холоднее";
        } else {
            hintText =
                    "Датчик занижает: в салоне на "
                            + ClimatePanel.formatTemperature(-offset)
                            + " теплее";
        }
        this.hintText.setText(hintText);
        // With 0.5 steps, which are exact in float, the limit is hit exactly. Example: at −3.5 the
        // minus button stays on; one more step gives −4.0 and turns it off.
        boolean canDecrease = offset > -4.0f;
        this.decreaseButton.setEnabled(canDecrease);
        boolean canIncrease = offset < 4.0f;
        this.increaseButton.setEnabled(canIncrease);
    }
}
