/*
 * Immutable pair of a menu title and the Runnable it triggers.
 */
package app.launcher;

public final class MenuItem {
    public final String title;
    public final Runnable action;

    public MenuItem(String t, Runnable a) {
        title = t;
        action = a;
    }
}
