/*
 * Shows the fan level on overlay slot 5: mode 0 as a labelled auto level, any other mode as a
 * number.
 */
package app.launcher;

import com.renverix.atlaslauncher.GestureFilterService;

public final class GestureHudUpdater implements Runnable {
    public final int mode;
    public final GestureFilterService service;
    public final int level;

    public GestureHudUpdater(GestureFilterService service, int level, int mode) {
        this.mode = mode;
        this.service = service;
        this.level = level;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The fraction spreads indexes across FAN_LEVELS, from 0 at the first to 1 at the
                // last.
                this.service.overlay.show(5, "Обдув · авто", GestureFilterService.FAN_LABELS[level], level / (GestureFilterService.FAN_LEVELS.length - 1.0f));
                break;
            default:
                // Levels 1 to 9 map to 0 through 1; level 5 gives 0.5.
                this.service.overlay.show(5, "Обдув", String.valueOf(level), (level - 1.0f) / 8.0f);
                break;
        }
    }
}
