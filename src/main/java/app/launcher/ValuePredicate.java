package app.launcher;

import java.util.function.Predicate;

/**
 * Kind 0 matches an AppEntry by its flattened component string.
 */
public final class ValuePredicate implements Predicate {
    public final int kind;
    public final Object expected;

    public ValuePredicate(int i, Object obj) {
        this.kind = i;
        this.expected = obj;
    }

    @Override
    public final boolean test(Object obj) {
        return ((AppEntry) obj).component.flattenToString().equals((String) expected);
    }
}
