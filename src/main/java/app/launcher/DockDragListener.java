package app.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Touch handler for a dock icon. A horizontal drag reorders the favourites, and a short tap opens
 * its option list. The one-element arrays hold state that lasts beyond a single event.
 */
public final class DockDragListener implements View.OnTouchListener {
    public final float[] downX;
    public final int[] targetIndex;
    public final String tag; public final ActionRunnable3 onDragCancel; public final HomeActivity activity;
    public final int[] dragIndex; public final int itemWidth;

    public DockDragListener(HomeActivity a, float[] dx, String tag, ActionRunnable3 cancel, int[] dragIndex, int itemW, int[] targetIndex) {
        activity = a;
        this.downX = dx;
        this.tag = tag;
        onDragCancel = cancel;
        this.dragIndex = dragIndex;
        itemWidth = itemW;
        this.targetIndex = targetIndex;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        HomeActivity a = activity;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX[0] = e.getRawX();
                if (tag.equals(a.pendingTag)) {
                    a.pendingTag = null;
                    onDragCancel.run();
                }
                // A lifted icon keeps the whole touch, so the view's long-press menu cannot open mid-drag.
                return dragIndex[0] >= 0;
            case MotionEvent.ACTION_MOVE: {
                if (dragIndex[0] < 0) return false;
                int n = 0;
                while (n < a.dockRow.getChildCount() && a.dockRow.getChildAt(n).getTag() instanceof String) n++;
                float dx = e.getRawX() - downX[0];
                // The target slot is the start slot plus the drag distance in item widths, clamped
                // to 0..n-1. Example: itemWidth 100 and slot 1 dragged +160 px gives
                // round(260/100) = 3, then clamped to n-1.
                targetIndex[0] = Math.max(0, Math.min(n - 1, Math.round((dragIndex[0] * itemWidth + dx) / itemWidth)));
                // The dragged icon cannot be pulled past the first or last slot.
                v.setTranslationX(Math.max(-dragIndex[0] * itemWidth, Math.min((n - 1 - dragIndex[0]) * itemWidth, dx)));
                for (int i = 0; i < n; i++) { // остальные иконки сдвигаются на один слот, освобождая место под бросок
                    View child = a.dockRow.getChildAt(i);
                    if (child == v) continue;
                    float shift = 0f;
                    // On a drag to the right, icons between start and target move one slot left.
                    // On a drag to the left, they move right.
                    if (dragIndex[0] < targetIndex[0] && i > dragIndex[0] && i <= targetIndex[0]) shift = -itemWidth;
                    else if (targetIndex[0] < dragIndex[0] && i >= targetIndex[0] && i < dragIndex[0]) shift = itemWidth;
                    // This skips restarting an animation that is already at its goal.
                    if (child.getTranslationX() != shift)
                        child.animate().translationX(shift).setDuration(120).start();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragIndex[0] < 0) return false;
                int start = dragIndex[0], dropIndex = targetIndex[0];
                // This is cleared first, so later MOVE events are ignored and stray events stop
                // being consumed.
                dragIndex[0] = -1;
                v.setTranslationZ(0f);
                v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start();
                if (dropIndex != start) { // сохранение порядка перетаскиваемого пакета в preferences
                    ArrayList<String> drop = new ArrayList<>();
                    // The indices are positions in this list, which holds only favourites that
                    // findAppEntry resolves.
                    for (String p : a.favoritePackages) if (a.findAppEntry(p) != null) drop.add(p);
                    if (start < drop.size()) {
                        // dropIndex is clamped because the dock can count more slots than there
                        // are resolved favourites.
                        drop.add(Math.min(dropIndex, drop.size() - 1), drop.remove(start));
                        // Unresolved favourites are appended after the reordered ones, so they
                        // stay in the saved list.
                        for (String p : a.favoritePackages) if (!drop.contains(p)) drop.add(p);
                        a.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("favorites", new JSONArray(drop).toString()).apply();
                    }
                } else {
                    v.animate().translationX(0f).setDuration(120).start();
                    // A tap is an UP that moved less than the touch slop. A CANCEL never opens the
                    // menu.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(e.getRawX() - downX[0]) < ViewConfiguration.get(a).getScaledTouchSlop()) {
                        String pkg = String.valueOf(v.getTag());
                        AppEntry app = a.findAppEntry(pkg);
                        if (app != null) {
                            ArrayList<MenuItem> items = new ArrayList<>();
                            if (SplitScreenUtils.isShizukuGranted())
                                items.add(new MenuItem("Остановить", new DispatchRunnable(a, app, 11)));
                            items.add(new MenuItem("Убрать из дока", new HomeAction(a, pkg, 0)));
                            OptionsDialog.show(a, app.label, items);
                        }
                    }
                }
                return true;
            default:
                return dragIndex[0] >= 0;
        }
    }
}
