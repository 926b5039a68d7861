/* Stand-in for the head unit's ECarX vehicle API (com.ecarx.xui.adaptapi), which no registry serves. */
package com.ecarx.xui.adaptapi.car.sensor;

import com.ecarx.xui.adaptapi.FunctionStatus;

public interface ISensor {
    float getSensorLatestValue(int sensorType);

    void registerListener(ISensorListener listener, int sensorType);

    interface ISensorListener {
        void onSensorEventChanged(int sensorType, int event);

        void onSensorSupportChanged(int sensorType, FunctionStatus status);

        void onSensorValueChanged(int sensorType, float value);
    }
}
