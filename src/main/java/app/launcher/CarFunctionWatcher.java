/*
 * Listens for car function value changes and posts each one, with its function id, zone and value,
 * to the controller's main handler. Integer values go through MapPutFlagRunnable and float values
 * through MapPutFloatRunnable. Function, status and supported-value changes are ignored.
 */
package app.launcher;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;

public final class CarFunctionWatcher implements ICarFunction.IFunctionValueWatcher {
    public final ClimateController host;

    public CarFunctionWatcher(ClimateController climateController) {
        this.host = climateController;
    }

    @Override
    public final void onCustomizeFunctionValueChanged(int function, int zone, float value) {
        this.host.mainHandler.post(new MapPutFloatRunnable(this, function, zone, value));
    }

    @Override
    public final void onFunctionChanged(int function) {
    }

    @Override
    public final void onFunctionValueChanged(int function, int zone, int value) {
        this.host.mainHandler.post(new MapPutFlagRunnable(this, function, zone, value));
    }

    @Override
    public final void onSupportedFunctionStatusChanged(int function, int zone, FunctionStatus status) {
    }

    @Override
    public final void onSupportedFunctionValueChanged(int function, int[] values) {
    }
}
