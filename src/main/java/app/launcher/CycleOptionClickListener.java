/*
 * Click handler that steps one option of a ClimateController, chosen by flag and screenId, through
 * a fixed list of codes.
 */
package app.launcher;

import android.view.View;

public final class CycleOptionClickListener implements android.view.View.OnClickListener {
    public final ClimateController owner;
    public final int flag;
    public final int screenId;

    public CycleOptionClickListener(ClimateController owner, int flag, int screenId) {
        this.owner = owner;
        this.flag = flag;
        this.screenId = screenId;
    }

    // Advances the option to the next value of the rotation that belongs to the flag.
    @Override
    public final void onClick(View v) {
        ClimateController controller = owner;
        int[] rotation = flag == 268763392 ? ClimateController.seatHeatCodes
                : (flag == 269025536 ? ClimateController.seatVentCodes : ClimateController.defaultCodes);
        // The index wraps to the start: index 2 of 3 codes gives 0. A negative index from
        // findIndex counts as 0, so the value jumps to rotation[1 % length].
        int nextIndex = (Math.max(0, controller.findIndex(flag, screenId)) + 1) % rotation.length;
        controller.setValue(flag, screenId, rotation[nextIndex]);
    }
}
