/*
 * Runnable that writes one value through the target panel's carRepository, picking the property id
 * by mode: mode 0 sends one of two codes chosen by flag, and any other mode sends 0 when flag is
 * true and 1 when false.
 */
package app.launcher;

public final class FlagTask implements Runnable {
    // передаёт значение флага в carRepository панели
    public final int mode;
    public final ShadePanel target;
    public final boolean flag;

    public FlagTask(int mode, ShadePanel target, boolean flag) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ShadePanel p = target;
                int b = flag ? 0x20150104 : 0x20150103;
                p.carRepository.setValue(0x29030200, 0x80000000, b);
                break;
            }
            default: {
                int b = flag ? 0 : 1;
                target.carRepository.setValue(0x20020300, 0x80000000, b);
                break;
            }
        }
    }
}
