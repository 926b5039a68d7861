/*
 * Matches entries whose component, flattened to a string, equals the expected string.
 */
package app.launcher;

import java.util.function.Predicate;

/**
 * Kind 0 matches an AppEntry by its flattened component string.
 */
public final class ValuePredicate implements Predicate {
    public final int kind;
    public final Object expected;

    public ValuePredicate(int kind, Object expected) {
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public final boolean test(Object entry) {
        // Throws ClassCastException for a non-AppEntry entry; a null expected makes equals return
        // false.
        return ((AppEntry) entry).component.flattenToString().equals((String) expected);
    }
}
