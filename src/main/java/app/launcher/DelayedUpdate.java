package app.launcher;

// Deferred update of one slot of the shade panel's content.
public final class DelayedUpdate implements Runnable {
    public final ShadePanel target;
    public final int slot;
    public final boolean hide;

    public DelayedUpdate(int slot, ShadePanel target, boolean hide) {
        this.target = target;
        this.slot = slot;
        this.hide = hide;
    }

    /**
     * Integer.MIN_VALUE is passed through unchanged. hide maps to 0, otherwise 1.
     */
    @Override
    public final void run() {
        target.carRepository.setValue(slot, Integer.MIN_VALUE, hide ? 0 : 1);
    }
}
