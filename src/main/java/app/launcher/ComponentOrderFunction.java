package app.launcher;

import java.util.ArrayList;
import java.util.function.ToIntFunction;

/**
 * Sort key: a component's position in the saved order. Components not in it
 * sort last.
 */
public final class ComponentOrderFunction implements ToIntFunction {
    public final ArrayList order;

    public ComponentOrderFunction(ArrayList order) {
        this.order = order;
    }

    @Override
    public int applyAsInt(Object o) {
        AppEntry entry = (AppEntry) o;

        String key = entry.component.flattenToString();
        int index = order.indexOf(key);
        // All unlisted entries tie at MAX_VALUE, so their relative order is left to the sort that
        // uses this key.
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
