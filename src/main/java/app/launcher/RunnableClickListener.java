/*
 * Runs the stored Runnable on every click; each mode, and the default, does exactly the same
 * thing.
 */
package app.launcher;

import android.view.View;

/** Routes clicks to a stored {@link Runnable}. */
public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable r;

    public RunnableClickListener(Runnable r, int mode) {
        this.mode = mode;
        this.r = r;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: r.run(); break;
            case 1: r.run(); break;
            case 2: r.run(); break;
            case 3: r.run(); break;
            case 4: r.run(); break;
            case 5: r.run(); break;
            case 6: r.run(); break;
            default: r.run(); break;
        }
    }
}
