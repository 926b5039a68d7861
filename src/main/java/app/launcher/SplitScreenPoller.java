/*
 * Polls once a second on the main handler while the mask or menu panel exists. It checks the two
 * split components in split mode, or else the single window app. The first one that is missing or
 * has no task hides the overlays, which ends the loop.
 */
package app.launcher;

import android.content.ComponentName;

/**
 * Watches the windowed or split apps while their overlays are shown, and takes the overlays down
 * once one of them has no task any more.
 */
public final class SplitScreenPoller implements Runnable {

    @Override
    public final void run() {
        // With neither overlay present, the method returns without reposting itself, which stops
        // the polling.
        if (OverlayManager.mask == null && OverlayManager.menuPanel == null) {
            return;
        }
        String[] keys = OverlayManager.splitMode ? new String[]{"split_top", "split_bottom"} : new String[]{"window_app"};
        for (String key : keys) {
            ComponentName component = SplitScreenUtils.getStoredComponent(OverlayManager.appContext, key);
            if (component == null || SplitScreenUtils.findTaskIdForPackage(component.getPackageName()) < 0) {
                OverlayManager.hideOverlays();
                return;
            }
        }
        OverlayManager.mainHandler.postDelayed(this, 1000L);
    }
}
