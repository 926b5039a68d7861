/*
 * Swallows every hardware BACK event itself and lets other keys go through normal dispatch. Only
 * the release closes the owning target, so a press that was already down when the layout appeared
 * does nothing.
 */
package app.launcher;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.GeeStatusBar;

// a layout that catches hardware BACK itself
public final class BackKeyLayout extends FrameLayout {

    public final Object target;
    /**
     * 0 means target is an OpenAppsPanel; any other value means a StatusBarController, and the
     * cast in dispatchKeyEvent throws if the two disagree.
     */
    public final int action;

    public BackKeyLayout(Object target, GeeStatusBar context, int action) {
        super(context);
        this.target = target;
        this.action = action;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        switch (action) {
            case 0 -> {
                if (e.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
                if (e.getAction() == KeyEvent.ACTION_UP) ((OpenAppsPanel) target).dismiss();
                return true;
            }
            default -> {
                if (e.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
                if (e.getAction() == KeyEvent.ACTION_UP) ((StatusBarController) target).hidePopup();
                return true;
            }
        }
    }
}
