/*
 * Deferred call that writes flagsArg into one of two controller functions, both with the second
 * argument 8. window 0 picks the first function id and any other value the second.
 */
package app.launcher;

/**
 * Отложенная запись {@code flagsArg} в одну из двух функций {@link ClimateController}.
 */
public final class WindowFlagRunnable implements Runnable {
    /** 0 — первая функция, иначе — вторая. */
    public final int window;

    public final ClimateController controller;
    public final int flagsArg;

    public WindowFlagRunnable(ClimateController controller, int flagsArg, int window) {
        this.window = window;
        this.controller = controller;
        this.flagsArg = flagsArg;
    }

    @Override
    public void run() {
        switch (this.window) {
            case 0:
                this.controller.setValue(0x10020100, 8, this.flagsArg);
                return;
            default:
                this.controller.setValue(0x10020200, 8, this.flagsArg);
                return;
        }
    }
}
