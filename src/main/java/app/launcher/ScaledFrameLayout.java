/*
 * Draws a TapInterceptLayout shrunk or enlarged by a fixed factor, pivoting on its top-left
 * corner, and reports the scaled size to its own parent.
 */
package app.launcher;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class ScaledFrameLayout extends FrameLayout {
	public final float scale;

	public ScaledFrameLayout(Context context, TapInterceptLayout content, float scale) {
		super(context);
		this.scale = scale;
		content.setPivotX(0f);
		content.setPivotY(0f);
		content.setScaleX(scale);
		content.setScaleY(scale);
		addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		View child = getChildAt(0);
		// The child gets unlimited width and a height limit divided by scale; for example, 600 px
		// available at scale 0.5 lets it measure up to 1200 px, which draws as 600.
		child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec((int) (View.MeasureSpec.getSize(heightSpec) / scale),
						View.MeasureSpec.AT_MOST));
		setMeasuredDimension(Math.round(child.getMeasuredWidth() * scale),
				Math.round(child.getMeasuredHeight() * scale));
	}
}
