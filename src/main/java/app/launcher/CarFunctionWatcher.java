package app.launcher;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;

/**
 * Relays car function value changes to ClimateController; the status, support and plain
 * function-change callbacks are ignored.
 */
public final class CarFunctionWatcher implements ICarFunction.IFunctionValueWatcher {
    public final ClimateController host;

    public CarFunctionWatcher(ClimateController climateController) {
        this.host = climateController;
    }

    @Override
    public final void onCustomizeFunctionValueChanged(int i, int i2, float f) {
        // Posting runs the map update on the host's main handler thread instead of the callback's
        // thread; integer values take the same route below.
        this.host.mainHandler.post(new MapPutFloatRunnable(this, i, i2, f));
    }

    @Override
    public final void onFunctionChanged(int i) {
    }

    @Override
    public final void onFunctionValueChanged(int i, int i2, int i3) {
        this.host.mainHandler.post(new MapPutFlagRunnable(this, i, i2, i3));
    }

    @Override
    public final void onSupportedFunctionStatusChanged(int i, int i2, FunctionStatus functionStatus) {
    }

    @Override
    public final void onSupportedFunctionValueChanged(int i, int[] iArr) {
    }
}
