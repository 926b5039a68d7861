package app.launcher;

import java.util.function.Consumer;

/** Stores each reported Boolean in {@code owner}. */
public final class FlagConsumer implements Consumer {
    public final int kind;
    public final ShadePanel owner;

    public FlagConsumer(ShadePanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object arg) {
        // A non-Boolean argument throws ClassCastException. Every kind stores the value in
        // owner.refreshPaused.
        Boolean value = (Boolean) arg;
        switch (kind) {
            case 0: owner.refreshPaused = value; break;
            default: owner.refreshPaused = value; break;
        }
    }
}
