package app.launcher;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener that reads system bar insets and writes them as
 * padding onto the wrapped view, plus a constant offset.
 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    /** Reads system insets and writes them as padding onto the wrapped view. */
    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // Cutout insets are combined with system-bar insets, so content also clears a notch.
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // setPadding replaces the padding each time rather than adding to it, so repeated inset
        // dispatches don't let the padding grow.
        view.setPadding(insets.left + this.paddingLeft, insets.top + this.paddingTop, insets.right + this.paddingRight, insets.bottom + this.paddingBottom);
        // Insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
