/*
 * Runs one of four jobs on its target, chosen by kind, and casts the target to the type that kind
 * expects: a LoadingBarsView, a WidgetDragListener, a LinksActivity or a MediaPanel. The repeating
 * kinds post this same instance again with postDelayed, so one object drives a whole loop. A kind
 * paired with the wrong target type fails with ClassCastException. Every kind other than 1, 3 and
 * 4 falls through to the MediaPanel branch.
 */
package app.launcher;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.LinksActivity;

/**
 * Repeating work on a view, chosen by kind. Every kind posts itself again on its view, except the
 * one-shot page turn (3).
 */
public final class PeriodicTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                // Equaliser bars: about 0.3 rad a frame, 16 frames a second, while playing.
                LoadingBarsView bars = (LoadingBarsView) this.target;
                // Clearing animating is what ends the loop: the task returns without posting
                // itself again.
                if (!bars.animating) {
                    return;
                }
                bars.phase += 0.3f;
                bars.invalidate();
                bars.postDelayed(this, 60L);
                return;
            }
            case 3: {
                // A dragged tile held at a side edge turns the page once; it lands there on release.
                WidgetDragListener listener = (WidgetDragListener) this.target;
                HomeActivity activity = listener.activity;
                int page = activity.currentPage + listener.edgeDirection;
                // Edge direction 0 means no page turn. A target page outside 0..pages.size()-1 is
                // also ignored: with currentPage 0 and edgeDirection -1, page is -1 and nothing
                // happens.
                if (listener.edgeDirection == 0 || page < 0 || page >= activity.pages.size()) {
                    return;
                }
                listener.item.scroll = page;
                listener.moved = true;
                activity.scrollToPage(page);
                return;
            }
            case 4: {
                // Wi-Fi scan results and the hotspot state have no other refresh than this loop. It
                // skips a turn while a finger is on the panel, so a press is not lost with its row.
                LinksActivity links = (LinksActivity) this.target;
                if (!links.touching) links.refreshContent();
                // The task is posted again even when the refresh was skipped, so the 2000 ms loop
                // keeps running either way.
                links.contentLayout.postDelayed(this, 2000L);
                return;
            }
            default: {
                // Once a second, so the position extrapolated by updateProgress moves with the m:ss
                // labels.
                MediaPanel panel = (MediaPanel) this.target;
                panel.updateNowPlaying();
                panel.postDelayed(this, 1000L);
            }
        }
    }
}
