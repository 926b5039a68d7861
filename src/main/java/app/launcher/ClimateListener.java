/*
 * Callback that ClimateController.notifyListeners calls on each registered listener.
 */
package app.launcher;

public interface ClimateListener {
    void onSettingsChanged();
}
