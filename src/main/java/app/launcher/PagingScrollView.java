package app.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public final class PagingScrollView extends HorizontalScrollView {
	public boolean flinging;
	/** Width of one page; 0 or less means the view's own width. Flings and
	 *  post-drag settling land on whole pages. */
	public int pageWidth;

	public PagingScrollView(Context context) {
		super(context);
	}

	@Override
	public void fling(int velocityX) {
		flinging = true;
		int w = pageWidth > 0 ? pageWidth : getWidth();
		// Guards the division before layout, when the width is still 0.
		w = Math.max(1, w);
		// Scroll 1500 with w 1000 gives 1.5. A rightward fling lands at 2000 and a leftward one at
		// 1000.
		double page = (float) getScrollX() / w;
		page = velocityX > 0 ? Math.ceil(page) : Math.floor(page);
		smoothScrollTo(Math.max(0, (int) page) * w, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean settle = action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL;
		if (settle) {
			flinging = false; // super() may start a fling that sets it again
		}
		boolean handled = super.onTouchEvent(event);
		if (settle && !flinging) { // nothing coasting: settle manually
			int w = pageWidth > 0 ? pageWidth : getWidth();
			w = Math.max(1, w);
			// Rounds to the nearest page: 1400 settles at 1000, 1600 at 2000.
			smoothScrollTo(Math.round((float) getScrollX() / w) * w, 0);
		}
		return handled;
	}
}
