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

    public StringFilter(ArrayList arrayList, int i) {
        this.type = i;
        this.list = arrayList;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.type) {
            case 0:
                return this.list.contains((String) obj);
            default:
                String str = (String) obj;
                return !this.list.contains(str);
        }
    }
}
