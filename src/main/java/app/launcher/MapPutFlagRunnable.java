/*
 * Deferred write of an integer value into the host's function map under a key packed from key and
 * index. Listeners are notified only on a first insert or an actual change.
 */
package app.launcher;

public final class MapPutFlagRunnable implements Runnable {
    public final CarFunctionWatcher owner;
    public final int key;
    public final int index;
    public final int value;

    public MapPutFlagRunnable(CarFunctionWatcher owner, int key, int index, int value) {
        this.owner = owner;
        this.key = key;
        this.index = index;
        this.value = value;
    }

    @Override
    public void run() {
        Integer old = (Integer) this.owner.host.functionValues.put(ClimateController.packKey(key, index), value);
        // For this one key, a change to 1 from a different known value also calls applyTempOffset.
        // A first value or a repeated 1 does not.
        if (key == 268501248 && value == 1 && old != null && old != 1) {
            this.owner.host.applyTempOffset();
        }
        // old is null on the first insert, so the first value always notifies.
        if (old != null && old == value) {
            return;
        }
        this.owner.host.notifyListeners();
    }
}
