/* Stand-in for the head unit's ECarX vehicle API (com.ecarx.xui.adaptapi), which no registry serves. */
package com.ecarx.xui.adaptapi.car;

import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public interface ICar {
    ICarFunction getICarFunction();

    ISensor getSensorManager();
}
