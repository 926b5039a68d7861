package app.launcher;


import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * Type 0 keeps strings present in the list. Any other type keeps strings absent from it. A
 * non-String input throws ClassCastException.
 */
public final class StringFilter implements Predicate {
    public final int type;
    public final ArrayList list;

    public StringFilter(ArrayList list, int type) {
        this.type = type;
        this.list = list;
    }

    @Override
    public final boolean test(Object item) {
        switch (this.type) {
            case 0:
                return this.list.contains((String) item);
            default:
                return !this.list.contains((String) item);
        }
    }
}
