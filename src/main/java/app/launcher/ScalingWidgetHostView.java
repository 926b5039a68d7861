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
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        ViewGroup.LayoutParams params = child != null ? child.getLayoutParams() : null;
        if (params != null) {
            int childWidth = params.width;
            // Only positive sizes are scaled. MATCH_PARENT, WRAP_CONTENT and zero leave the child
            // untouched and avoid dividing by zero.
            if (childWidth > 0) {
                int childHeight = params.height;
                if (childHeight > 0) {
                    int width = getWidth() - getPaddingLeft() - getPaddingRight();
                    int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    // Example: inner 400x300 with child 200x200 gives min(2, 1.5) = 1.5. The child
                    // is drawn 300x300 and shifted (400 - 300) / 2 = 50 px right of the padding.
                    float scale = Math.min((float) width / childWidth, (float) height / childHeight);
                    child.setPivotX(0.0f);
                    child.setPivotY(0.0f);
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                    float paddingLeft = getPaddingLeft() - child.getLeft();
                    child.setTranslationX((width - childWidth * scale) / 2.0f + paddingLeft);
                    // With the pivot at the top-left, the child is centered horizontally but
                    // aligned to the top padding.
                    child.setTranslationY(getPaddingTop() - child.getTop());
                }
            }
        }
    }
}
