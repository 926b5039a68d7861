package app.launcher;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Runs later on the media panel. Mode 0 smoothly scrolls the station list so the item at index
 * sits 6dp below the top of the scroll view. Any other mode tunes the radio to the station at
 * index on the panel's band, then posts follow-up action 16.
 */
public final class ScrollToItemTask implements Runnable {
    public final int mode;
    public final MediaPanel host;
    public final int index;

    public ScrollToItemTask(MediaPanel host, int index, int mode) {
        this.mode = mode;
        this.host = host;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                View child = host.stationList.getChildAt(index);
                // If the index has no child view yet, the task ends without scrolling.
                if (child == null) {
                    return;
                }
                int top = Math.max(0, child.getTop() - SplitScreenUtils.floatDpToPx(host.homeActivity, 6.0f));
                if (host.animator != null) {
                    host.animator.cancel();
                }
                int scrollY = host.stationScroll.getScrollY();
                int target = Math.max(0, top);
                // Nothing animates when the list is already at the target. Otherwise the duration
                // grows by one ms for every 8 px: a 1000 px jump takes 260 + 125 = 385 ms, while
                // 4000 px would give 760 ms and is capped at 650.
                if (scrollY != target) {
                    host.animator = ValueAnimator.ofInt(scrollY, target);
                    host.animator.setDuration(Math.min(650, 260 + Math.abs(target - scrollY) / 8));
                    host.animator.setInterpolator(new DecelerateInterpolator());
                    host.animator.addUpdateListener(new ValueUpdateListener(2, host));
                    host.animator.start();
                }
                return;
            default:
                OneOsMediaClient serviceClient = host.serviceClient;
                // The calls run in this order: media centre index 3, open the radio, select the
                // band, then tune the band and index.
                serviceClient.setMediaCenterIndex(3);
                serviceClient.openRadio();
                serviceClient.setStation(host.band);
                serviceClient.tune(host.band, index);
                host.post(new ActionTask(host, 16));
                return;
        }
    }
}
