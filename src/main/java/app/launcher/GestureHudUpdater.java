package app.launcher;

import com.renverix.atlaslauncher.GestureFilterService;

/**
 * Mode 0 shows the automatic fan level with its label. Other modes show the level as a number.
 */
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
                ClimateOverlay overlay = this.service.overlay;
                String[] labels = GestureFilterService.FAN_LABELS;
                String label = "Обдув · авто";
                int level = this.level;
                // The level must be a valid index into FAN_LABELS. With five levels, level 2 gives
                // 2 / 4 = 0.5.
                overlay.show(5, label, labels[level], level / (GestureFilterService.FAN_LEVELS.length - 1.0f));
                break;
            default:
                ClimateOverlay overlay2 = this.service.overlay;
                String label2 = "Обдув";
                int level2 = this.level;
                // Levels 1 to 9 map onto 0 to 1: level 1 gives 0, level 5 gives 0.5 and level 9
                // gives 1.
                overlay2.show(5, label2, String.valueOf(level2), (level2 - 1.0f) / 8.0f);
                break;
        }
    }
}
