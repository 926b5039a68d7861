package app.launcher;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/** Shows the panel's content view only while this layout is at least the threshold high. */
public final class SizeVisibilityLayout extends FrameLayout {

    public final int visibilityThreshold;
    public final MediaPanel host;

    public SizeVisibilityLayout(MediaPanel host, Activity activity, int visibilityThreshold) {
        super(activity);
        this.visibilityThreshold = visibilityThreshold;
        this.host = host;
    }

    @Override
    public final void onSizeChanged(final int width, final int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // INVISIBLE keeps the content's layout space, unlike GONE. host.queueScroll must already
        // be set before the first size change.
        host.queueScroll.setVisibility(height >= visibilityThreshold ? View.VISIBLE : View.INVISIBLE);
    }
}
