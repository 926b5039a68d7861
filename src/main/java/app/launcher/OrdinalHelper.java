/*
 * Returns n minus one, and throws NullPointerException when n is 0.
 */
package app.launcher;

public abstract class OrdinalHelper {
    public static int decrementOrdinal(int n) {
        if (n == 0) throw null;
        return n - 1;
    }
}
