package app.launcher;

import app.common.ServiceRef;

import java.util.function.Predicate;

/**
 * Kind 0 matches an AppEntry by its flattened component string; any other kind matches a
 * ServiceRef by its keyListener.
 */
public final class ValuePredicate implements Predicate {
    public final int kind;
    public final Object expected;

    public ValuePredicate(int i, Object obj) {
        this.kind = i;
        this.expected = obj;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Object expectedValue = this.expected;
        switch (this.kind) {
            case 0:
                return ((AppEntry) obj).component.flattenToString().equals((String) expectedValue);
            default:
                // Compares by identity, so only the same listener instance matches.
                return ((ServiceRef) obj).keyListener == ((ShellKeyListener) expectedValue);
        }
    }
}
