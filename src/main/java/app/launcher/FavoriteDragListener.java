package app.launcher;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Touch handler for a radio favourite card of the media panel. After DragStartListener's long
 * press, a horizontal drag reorders the favourites and saves the order. The one-element arrays are
 * shared with DragStartListener.
 */
public final class FavoriteDragListener implements View.OnTouchListener {
    public final MediaPanel panel;
    public final float[] downX;
    public final boolean[] dragging;
    public final int[] position;
    public final int cardCount;
    public final int index;
    public final int itemStep;
    public final ArrayList<String> visible;

    public FavoriteDragListener(MediaPanel panel, float[] downX, boolean[] dragging, int[] position,
            int cardCount, int index, int itemStep, ArrayList<String> visible) {
        this.panel = panel;
        this.downX = downX;
        this.dragging = dragging;
        this.position = position;
        this.cardCount = cardCount;
        this.index = index;
        this.itemStep = itemStep;
        this.visible = visible;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX[0] = e.getRawX();
                // Not consumed, so the card's click and long click still work.
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging[0]) return false;
                float dx = e.getRawX() - downX[0];
                position[0] = Math.max(0, Math.min(cardCount - 1, Math.round((index * itemStep + dx) / itemStep)));
                v.setTranslationX(Math.max(-index * itemStep, Math.min((cardCount - 1 - index) * itemStep, dx)));
                for (int i = 0; i < cardCount; i++) {
                    View child = panel.queueList.getChildAt(i);
                    if (child == v) continue;
                    float shift = 0f;
                    if (index < position[0] && i > index && i <= position[0]) shift = -itemStep;
                    else if (position[0] < index && i >= position[0] && i < index) shift = itemStep;
                    if (child.getTranslationX() != shift)
                        child.animate().translationX(shift).setDuration(120).start();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging[0]) return false;
                dragging[0] = false;
                v.setTranslationZ(0f);
                v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start();
                if (position[0] != index) {
                    ArrayList<String> order = new ArrayList<>(visible);
                    order.add(position[0], order.remove(index));
                    // Favourites missing from the current queue stay in the saved list.
                    for (String title : MediaPanel.loadRadioFavorites(panel.prefs)) {
                        if (!order.contains(title)) order.add(title);
                    }
                    panel.prefs.edit().putString("radio_favorites", TextUtils.join("\n", order)).apply();
                    panel.rebuildQueue();
                } else {
                    for (int i = 0; i < cardCount; i++) {
                        panel.queueList.getChildAt(i).animate().translationX(0f).setDuration(120).start();
                    }
                }
                return true;
            default:
                return dragging[0];
        }
    }
}
