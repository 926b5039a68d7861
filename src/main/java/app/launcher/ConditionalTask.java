package app.launcher;

import android.view.View;
import android.widget.FrameLayout;

/** Runnable jobs that carry a target object and a flag, selected by {@code mode}. */
public final class ConditionalTask implements Runnable {
    public final Object payload;
    public final boolean flag;
    public final int mode;

    public ConditionalTask(Object payload, boolean flag, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.flag = flag;
    }

    /** Runs {@code done} unless {@code skip} is set. */
    public ConditionalTask(boolean skip, Runnable done) {
        // Mode 1 uses flag as the skip switch and payload as the Runnable.
        this.mode = 1;
        this.flag = skip;
        this.payload = done;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // INVISIBLE hides the layout but keeps its space, so siblings do not move.
                int visibility = flag ? View.INVISIBLE : View.VISIBLE;
                ((FrameLayout) payload).setVisibility(visibility);
            }
            case 1 -> {
                if (!flag) ((Runnable) payload).run();
            }
            default -> {
                // Boxes the flag for the radio callback.
                Boolean bound = (Boolean) flag;
                ((DispatchConsumer) ((OneOsMediaClient) payload).binderCallback).accept(bound);
            }
        }
    }
}
