/*
 * Predicate that is true only for the very ViewportState instance given at construction, compared
 * by reference rather than by equals; both type branches make the same test.
 */
package app.launcher;

import java.util.function.Predicate;

// Matches a single fixed ViewportState instance.
public final class ItemMatcher implements Predicate {
    public final int type;
    public final ViewportState item;

    public ItemMatcher(ViewportState item, int type) {
        this.type = type;
        this.item = item;
    }

    @Override
    public final boolean test(Object value) {
        switch(type) {
            case 0:
                {
                    return value == item;
                }

            default:
                {
                    return value == item;
                }
        }
    }
}
