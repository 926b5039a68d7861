package app.launcher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * Holds a component with the label and icon shown for it. The fields are set once in the
 * constructor.
 */
public final class AppEntry {
    public final ComponentName component;
    public final String label;
    public final Drawable icon;

    public AppEntry(ComponentName component, String label, Drawable drawable) {
        this.component = component;
        this.label = label;
        this.icon = drawable;
    }
}
