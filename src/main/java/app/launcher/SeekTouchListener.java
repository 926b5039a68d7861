/*
 * Handles touches on the media panel's progress bar for seeking; in kind 0 it instead blocks
 * touches and hides the status-bar popup. For seeking, every event first checks that the current
 * controller exposes a positive duration and supports seek. The touch x becomes a 0..1 fraction of
 * the track, previewed through seekFraction and updateProgress, and is sent to the controller with
 * seekTo only on ACTION_UP. The track grows to 20dp while pressed and returns to 14dp on release
 * or cancel.
 */
package app.launcher;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.HomeActivity;

public final class SeekTouchListener implements View.OnTouchListener {
    public final int kind;
    public final java.lang.Object target;

    public SeekTouchListener(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        boolean result;
        switch (this.kind) {
            case 0: {
                StatusBarController ctl = (StatusBarController) this.target;
                // Every event is consumed, but only ACTION_DOWN hides the popup.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ctl.hidePopup();
                }
                result = true;
                break;
            }
            default: {
                MediaPanel panel = (MediaPanel) this.target;
                MediaController ctrl = panel.currentController();
                MediaMetadata meta = null;
                PlaybackState state = null;
                if (ctrl != null) {
                    meta = ctrl.getMetadata();
                }
                if (ctrl != null) {
                    state = ctrl.getPlaybackState();
                }
                long duration = 0L;
                if (meta != null) {
                    duration = meta.getLong("android.media.metadata.DURATION");
                }
                boolean ready = false;
                // Bit 256 is PlaybackState.ACTION_SEEK_TO. A positive duration needs metadata,
                // which needs a controller, so ready being true guarantees ctrl is non-null for
                // the seekTo below.
                if (duration > 0L && state != null) {
                    long caps = state.getActions() & 256L;
                    if (caps != 0L) {
                        ready = true;
                    }
                }
                if (!ready) {
                    // Returning false leaves the event unconsumed, so nothing is previewed or
                    // sought while seeking is unavailable.
                    result = false;
                    break;
                }
                HomeActivity home = panel.homeActivity;
                View track = panel.progressTrack;
                float x = event.getX();
                float start = track.getLeft();
                float offset = x - start;
                float width = track.getWidth();
                // Width is floored at 1 to avoid dividing by zero. Example: track left 40, width
                // 400, touch at x 240 gives offset 200 and fraction 0.5; beyond either end, the
                // fraction clamps to 0 or 1.
                float max = Math.max(1, (int) width);
                float fraction = Math.max(0.0f, Math.min(1.0f, offset / max));
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ViewParent parent = view.getParent();
                        // Keeps the parent from taking over the gesture once a seek starts.
                        parent.requestDisallowInterceptTouchEvent(true);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) track.getLayoutParams();
                        int h = SplitScreenUtils.floatDpToPx(home, 20);
                        lp.height = h;
                        track.setLayoutParams(lp);
                        panel.seekFraction = fraction;
                        panel.updateProgress();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // With a 180000ms duration and fraction 0.5, this seeks to 90000ms.
                        // seekHoldUntil is set 1500ms ahead of elapsedRealtime, and seekFraction
                        // returns to -1 once the seek is sent.
                        panel.pendingSeekPosition = (long) (fraction * duration);
                        panel.seekHoldUntil = SystemClock.elapsedRealtime() + 1500L;
                        ctrl.getTransportControls().seekTo(panel.pendingSeekPosition);
                        panel.seekFraction = -1.0f;
                        FrameLayout.LayoutParams trackParams = (FrameLayout.LayoutParams) track.getLayoutParams();
                        trackParams.height = SplitScreenUtils.floatDpToPx(home, 14);
                        track.setLayoutParams(trackParams);
                        panel.updateProgress();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        panel.seekFraction = fraction;
                        panel.updateProgress();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel restores the track height and preview without seeking.
                        panel.seekFraction = -1.0f;
                        FrameLayout.LayoutParams restoredParams = (FrameLayout.LayoutParams) track.getLayoutParams();
                        restoredParams.height = SplitScreenUtils.floatDpToPx(home, 14);
                        track.setLayoutParams(restoredParams);
                        panel.updateProgress();
                        break;
                    default:
                        break;
                }

                return true;
            }
        }
        return result;
    }
}
