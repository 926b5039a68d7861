package app.launcher;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;

/** Horizontal swipe between the home pages; the pages follow the finger
 *  and settle on a page when it is lifted. */
public final class SwipePagerLayout extends FrameLayout {
	public final HomeActivity activity;
	public final int touchSlop;
	public final int minFlingVelocity;
	public final VelocityTracker velocityTracker;
	public float downX;
	public float downY;
	public boolean dragging;
	/** Set once the gesture can no longer become a page swipe (a second
	 *  finger, a child that scrolls that way, a single page, hidden widgets). */
	public boolean ignoreTouch;

	public SwipePagerLayout(HomeActivity home, HomeActivity context) {
		super(context);
		activity = home;
		touchSlop = ViewConfiguration.get(home).getScaledTouchSlop();
		// Four times the system minimum, so slow drags settle by distance rather than by speed.
		minFlingVelocity = ViewConfiguration.get(home).getScaledMinimumFlingVelocity() * 4;
		velocityTracker = VelocityTracker.obtain();
	}

	public boolean handleTouch(MotionEvent event) {
		HomeActivity home = activity;
		int action = event.getActionMasked();
		VelocityTracker tracker = velocityTracker;
		ArrayList<FrameLayout> pages = home.pages;
		if (action == MotionEvent.ACTION_DOWN) {
			tracker.clear();
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			// Nothing to swipe with a single page or hidden widgets
			ignoreTouch = pages.size() < 2 || home.widgetsHidden;
		}
		// DOWN is added after clear(), so the velocity covers only the current gesture.
		tracker.addMovement(event);
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// A second finger ends the swipe and snaps back to the current page
			if (dragging && !ignoreTouch) {
				home.scrollToPage(home.currentPage);
			}
			ignoreTouch = true;
		} else if (action == MotionEvent.ACTION_MOVE && !ignoreTouch) {
			float dx = event.getX() - downX;
			if (!dragging) {
				// The drag starts only past the slop and when the finger moves more sideways than
				// vertically.
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
					// A child that can scroll this way keeps the gesture
					if (HomeActivity.canScrollAt(this, downX, downY, dx)) {
						ignoreTouch = true;
						return false;
					}
					dragging = true;
					// Start from the slop edge so the pages don't jump
					downX += Math.signum(dx) * touchSlop;
					dx = event.getX() - downX;
				} else {
					// Until a drag starts, children keep receiving the touch.
					return false;
				}
			}
			// Resistance past the first and last page
			if ((dx > 0 && home.currentPage == 0)
					|| (dx < 0 && home.currentPage == pages.size() - 1)) {
				// For example, pulling 90 px past the first page moves it only 30 px.
				dx /= 3f;
			}
			for (int i = 0; i < pages.size(); i++) {
				// Each page sits whole board widths from the current one. With width 1080, current
				// page 1 and dx -100, page 2 is at 980.
				pages.get(i).setTranslationX(
						(i - home.currentPage) * home.widgetBoard.getWidth() + dx);
			}
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& dragging && !ignoreTouch) {
			tracker.computeCurrentVelocity(1000);
			float dx = event.getX() - downX;
			int target = home.currentPage;
			float velocity = tracker.getXVelocity();
			int minVelocity = minFlingVelocity;
			// A page change needs a quarter of the width or a fast fling. CANCEL always snaps back
			// to the current page.
			if (action == MotionEvent.ACTION_UP && (dx < -getWidth() / 4f || velocity < -minVelocity)) {
				target++;
			} else if (action == MotionEvent.ACTION_UP && (dx > getWidth() / 4f || velocity > minVelocity)) {
				target--;
			}
			home.scrollToPage(target);
		}
		// Once dragging, intercept returns true and the pager takes the gesture.
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Hidden widgets take no taps: the board keeps the touch for its own double tap.
		return handleTouch(event) || activity.widgetsHidden;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean wasDragging = dragging;
		if (handleTouch(event)) {
			if (!wasDragging) {
				// The first event handled as a drag sends CANCEL to super, so its own press
				// handling is dropped.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
