package app.launcher;

import android.os.Binder;

/** Base {@code Binder} for stubs implementing {@link IShellCommandExecutor}. */
public abstract class BinderStub extends Binder implements IShellCommandExecutor {
    /**
     * Constant 0, shared by every subclass.
     */
    public static final int defaultValue = 0;
}
