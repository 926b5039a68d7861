package app.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales the first child uniformly to fit inside the padding when its layout params give fixed
 * sizes.
 */
public final class ScalingWidgetHostView extends AppWidgetHostView {
    public ScalingWidgetHostView(Context context) {
        super(context);
    }

    @Override
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        View childAt = getChildCount() > 0 ? getChildAt(0) : null;
        ViewGroup.LayoutParams layoutParams = childAt != null ? childAt.getLayoutParams() : null;
        if (layoutParams != null) {
            int i5 = layoutParams.width;
            // Only positive sizes are scaled. MATCH_PARENT, WRAP_CONTENT and zero leave the child
            // untouched and avoid dividing by zero.
            if (i5 > 0) {
                int i6 = layoutParams.height;
                if (i6 > 0) {
                    int width = (getWidth() - getPaddingLeft()) - getPaddingRight();
                    int height = (getHeight() - getPaddingTop()) - getPaddingBottom();
                    // Example: inner 400x300 with child 200x200 gives min(2, 1.5) = 1.5. The child
                    // is drawn 300x300 and shifted (400 - 300) / 2 = 50 px right of the padding.
                    float min = Math.min(((float) width) / ((float) i5), ((float) height) / ((float) i6));
                    childAt.setPivotX(0.0f);
                    childAt.setPivotY(0.0f);
                    childAt.setScaleX(min);
                    childAt.setScaleY(min);
                    float paddingLeft = ((float) getPaddingLeft()) - ((float) childAt.getLeft());
                    float f = (float) width;
                    childAt.setTranslationX((f - (((float) i5) * min)) / 2.0f + paddingLeft);
                    // With the pivot at the top-left, the child is centered horizontally but
                    // aligned to the top padding.
                    childAt.setTranslationY(((float) getPaddingTop()) - ((float) childAt.getTop()));
                }
            }
        }
    }
}
