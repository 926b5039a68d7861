package app.launcher;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts app entries by label (kind 0) or string arrays by their second element (other kinds)
 * with {@code collator}.
 */
public final class CollatorComparator implements Comparator {
    public final int kind;
    public final Collator collator;

    public CollatorComparator(Collator collator, int kind) {
        this.kind = kind;
        this.collator = collator;
    }

    @Override
    public final int compare(Object arg1, Object arg2) {
        switch (kind) {
            // Kind 0 compares AppEntry labels. Every other kind expects String arrays with at
            // least two elements and orders them by element 1 with the locale-aware Collator.
            case 0: return ((Collator) collator).compare(((AppEntry) arg1).label, ((AppEntry) arg2).label);
            default: return ((Collator) collator).compare(((String[]) arg1)[1], ((String[]) arg2)[1]);
        }
    }
}
