/*
 * Tests whether a two-element ComponentName array holds exactly the stored first and second
 * components, in that order. The array's first element must be non-null, and the second is only
 * compared once the first matches.
 */
package app.launcher;

import android.content.ComponentName;

import java.util.function.Predicate;

public final class ComponentPair implements Predicate {
    public final ComponentName first;
    public final ComponentName second;

    public ComponentPair(ComponentName first, ComponentName second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean test(Object o) {
        ComponentName[] pair = (ComponentName[]) o;
        return pair[0].equals(this.first) && pair[1].equals(this.second);
    }
}
