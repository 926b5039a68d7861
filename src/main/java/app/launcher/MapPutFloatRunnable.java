/*
 * Deferred write of a float into the host's custom-value map under a key packed from key and
 * index. Listeners are notified on the first insert or when the value changes.
 */
package app.launcher;

public final class MapPutFloatRunnable implements Runnable {
    public final CarFunctionWatcher owner;
    public final int key;
    public final int index;
    public final float value;

    public MapPutFloatRunnable(CarFunctionWatcher owner, int key, int index, float value) {
        this.owner = owner;
        this.key = key;
        this.index = index;
        this.value = value;
    }

    @Override
    public void run() {
        Float old = (Float) this.owner.host.customValues.put(ClimateController.packKey(key, index), value);
        // The old Float is unboxed and compared with ==.
        if (old != null && old == value) {
            return;
        }
        this.owner.host.notifyListeners();
    }
}
