/*
 * Performs a cleanup when a dialog is dismissed, choosing by kind how to treat payload. Kind 0
 * casts it to ExecutorService and any other kind to Runnable, so a payload of the wrong type fails
 * with ClassCastException at dismissal.
 */
package app.launcher;

import android.content.DialogInterface;


import java.util.concurrent.ExecutorService;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final java.lang.Object payload;

    public DismissListener(int kind, java.lang.Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        java.lang.Object obj = this.payload;
        // Kind 0 calls shutdownNow on the executor payload, which interrupts running tasks. Other
        // kinds run the Runnable payload.
        switch (this.kind) {
            case 0:
                ExecutorService svc = (ExecutorService) obj;
                svc.shutdownNow();
                break;
            default:
                Runnable r = (Runnable) obj;
                r.run();
                break;
        }
    }
}
