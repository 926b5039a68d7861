/*
 * Runs ShadePanel actions chosen by kind: refreshing notifications, stepping or toggling car
 * values through ClimateController, hiding the panel before running a stored Runnable or opening
 * settings, posting a refresh, or sliding the panel in. Kind 6 posts a kind-0 instance to the root
 * view, so the refresh runs later from that view's queue rather than immediately.
 */
package app.launcher;

import android.content.Intent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.renverix.atlaslauncher.SettingsActivity;

/**
 * {@link Runnable} for {@link ShadePanel} actions, selected by {@code kind}.
 */
public final class SettingsRunnable implements Runnable {
    public final int kind;
    public final ShadePanel owner;

    public SettingsRunnable(ShadePanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: owner.refreshNotifications(); break;
            case 1: {
                // steps to the next value in the cycle
                ClimateController climate = owner.carRepository;
                int[] values = ClimateController.seatVentCodes;
                // findIndex is clamped at 0 before stepping, so a negative result moves to
                // values[1 % length], and the last entry wraps to values[0]. With three codes,
                // index 2 gives (2 + 1) % 3 = 0.
                climate.setValue(269025536, Integer.MIN_VALUE,
                        values[(Math.max(0, climate.findIndex(269025536, Integer.MIN_VALUE)) + 1) % values.length]);
                break;
            }
            case 2: {
                ClimateController climate = owner.carRepository;
                // Writes 1 when isFeatureAvailable returns false and 0 when it returns true.
                climate.setValue(553779456, 536870912, !climate.isFeatureAvailable() ? 1 : 0);
                break;
            }
            case 3: {
                ShadePanel sp = owner;
                // Cases 3 to 5 all hide the panel before they act.
                sp.hide();
                sp.controller.run();
                break;
            }
            case 4: {
                ShadePanel sp = owner;
                sp.hide();
                sp.host.run();
                break;
            }
            case 5: {
                ShadePanel sp = owner;
                sp.hide();
                Intent i = new Intent(sp.statusBar, SettingsActivity.class);
                try {
                    // Any RuntimeException from startActivity, not only a missing activity, is
                    // turned into a short toast.
                    sp.statusBar.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                } catch (RuntimeException e) {
                    Toast.makeText(sp.statusBar, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            case 6: {
                ShadePanel sp = owner;
                sp.rootView.post(new SettingsRunnable(sp, 0));
                break;
            }
            default: {
                // The panel is placed one full height above its rest position and eases to 0 over
                // 260 ms. Before layout getHeight is 0, so no slide would be visible.
                owner.panel.setTranslationY(-owner.panel.getHeight());
                owner.panel.animate().translationY(0f).setDuration(260).setInterpolator(new DecelerateInterpolator(2f)).start();
                break;
            }
        }
    }
}
