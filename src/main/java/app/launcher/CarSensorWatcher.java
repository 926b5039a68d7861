/*
 * Forwards car sensor value changes to the controller's main handler as action-0 VolumeGestureTask
 * runs, which store the reading; event and support changes are ignored.
 */
package app.launcher;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public final class CarSensorWatcher implements ISensor.ISensorListener {
    public final ClimateController host;

    public CarSensorWatcher(ClimateController climateController) {
        this.host = climateController;
    }

    @Override
    public final void onSensorEventChanged(int sensor, int event) {
    }

    @Override
    public final void onSensorSupportChanged(int sensor, FunctionStatus status) {
    }

    @Override
    public final void onSensorValueChanged(int sensor, float value) {
        // Posting makes the map update and listener calls run on the handler's thread, not in this
        // callback.
        this.host.mainHandler.post(new VolumeGestureTask(this, sensor, value, 0));
    }
}
