/*
 * Dispatches a click to one of several actions chosen by the integer variant passed at
 * construction, casting the stored target to the type that variant needs. Variants 0 and 5 finish
 * an activity, and 1, 4 and 6 dismiss a dialog. Variant 2 flips a property through the panel's
 * controller, and 3 hides the shade and opens settings. Every other value shows the QR dialog for
 * a settings activity. A target of the wrong type for its variant throws ClassCastException on
 * click.
 */
package app.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.LinksActivity;
import com.renverix.atlaslauncher.SettingsActivity;

/**
 * Click listener shared by several screens; {@code variant} selects the
 * action performed on the captured target.
 */
public final class ActionClickListener3 implements View.OnClickListener {

    public final int variant;
    public final Object target;

    public ActionClickListener3(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                ((AllAppsActivity) target).finish();
                break;
            case 1:
                ((OptionsDialog) target).dismiss();
                break;
            case 2: {
                // Reads the current state and writes its inverse, using the same property id and
                // area in both calls: enabled writes 0, disabled writes 1.
                ClimateController controller = ((ClimatePanel) target).climateState;
                // Toggle the property
                controller.setValue(268501248, Integer.MIN_VALUE,
                        !controller.isEnabled(268501248, Integer.MIN_VALUE) ? 1 : 0);
                break;
            }
            case 3: {
                ShadePanel shade = (ShadePanel) target;
                shade.hide();
                Context context = shade.statusBar;
                final Intent intent = new Intent(context, SettingsActivity.class)
                        .putExtra("page", 5);
                try {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException e) {
                    Toast.makeText(context, "Не удалось открыть", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 4:
                ((Dialog) target).dismiss();
                break;
            case 5:
                ((LinksActivity) target).finish();
                break;
            case 6:
                ((StationPickerDialog) target).dismiss();
                break;
            // Reached for negative variants and for 7 and above.
            default:
                SplitScreenUtils.showQrDialog((SettingsActivity) target);
        }
    }
}
