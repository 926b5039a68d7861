/* Stand-in for the head unit's ECarX vehicle API (com.ecarx.xui.adaptapi), which no registry serves. */
package com.ecarx.xui.adaptapi.car.base;

import com.ecarx.xui.adaptapi.FunctionStatus;

public interface ICarFunction {
    void registerFunctionValueWatcher(int[] functionIds, IFunctionValueWatcher watcher);

    int getFunctionValue(int functionId, int zone);

    void setFunctionValue(int functionId, int zone, int value);

    float getCustomizeFunctionValue(int functionId, int zone);

    void setCustomizeFunctionValue(int functionId, int zone, float value);

    interface IFunctionValueWatcher {
        void onCustomizeFunctionValueChanged(int functionId, int zone, float value);

        void onFunctionChanged(int functionId);

        void onFunctionValueChanged(int functionId, int zone, int value);

        void onSupportedFunctionStatusChanged(int functionId, int zone, FunctionStatus status);

        void onSupportedFunctionValueChanged(int functionId, int[] values);
    }
}
