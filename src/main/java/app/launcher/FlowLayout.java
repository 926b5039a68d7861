/*
 * Lays out children on a grid of three equal columns and fixed-height rows, with each child
 * covering the column and row span stored in its tag by addSpanView. placeItems packs the children
 * in child order, first fit. Both onMeasure and onLayout call it, so sizes and positions come from
 * the same placement, and gap separates both columns and rows.
 */
package app.launcher;

import android.view.View;
import android.view.ViewGroup;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.GeeStatusBar;

import java.util.ArrayList;
import java.util.List;

public final class FlowLayout extends ViewGroup {
    public final int columns;
    public final int rowHeight;
    public final int gap;

    public FlowLayout(GeeStatusBar activity, int rowHeight, int gap) {
        super(activity);
        this.columns = 3;
        this.rowHeight = rowHeight;
        this.gap = gap;
    }

    /**
     * Every child must be added here, because placeItems reads the span tag without a null check.
     */
    public final void addSpanView(View view, int cols, int rows) {
        view.setTag(R.id.shade_span, new int[]{cols, rows});
        addView(view);
    }

    /**
     * Scans rows top to bottom and columns left to right for the first spot where the whole span
     * is free, marks its cells and records {col, row, cols, rows}; out[0] receives the number of
     * rows used. Example: spans 2x1, 1x2 and 1x1 land at (0,0), (2,0) and (0,1), using two rows.
     */
    public final int[][] placeItems(int[] out) {
        List<boolean[]> grid = new ArrayList<>();
        int[][] pos = new int[getChildCount()][];
        for (int i = 0; i < getChildCount(); i++) {
            int[] span = (int[]) getChildAt(i).getTag(R.id.shade_span);
            int row = 0;
            int col = 0;
            while (true) {
                if (col + span[0] > columns) {
                    // No room left in this row, try the next one from its first column
                    row++;
                    col = 0;
                    continue;
                }
                boolean collides = false;
                for (int r = row; r < row + span[1]; r++) {
                    // Rows past the grid's end are still empty, so only existing rows are checked;
                    // the missing rows are created when the span is marked.
                    if (r < grid.size()) {
                        for (int c = col; c < col + span[0]; c++) {
                            if (grid.get(r)[c]) {
                                collides = true;
                                break;
                            }
                        }
                    }
                    if (collides) {
                        break;
                    }
                }
                if (!collides) {
                    for (int r = row; r < row + span[1]; r++) {
                        while (grid.size() <= r) {
                            grid.add(new boolean[columns]);
                        }
                        for (int c = col; c < col + span[0]; c++) {
                            grid.get(r)[c] = true;
                        }
                    }
                    pos[i] = new int[]{col, row, span[0], span[1]};
                    break;
                }
                col++;
            }
        }
        out[0] = grid.size();
        return pos;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 960 and gap 30 give columns of 300 and a two-column child 630 wide;
        // integer division drops any remainder at the right edge.
        int column = (width - gap * (columns - 1)) / columns;
        int[] rows = new int[1];
        int[][] pos = placeItems(rows);
        for (int i = 0; i < getChildCount(); i++) {
            int[] place = pos[i];
            getChildAt(i).measure(
                    View.MeasureSpec.makeMeasureSpec(column * place[2] + gap * (place[2] - 1),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rowHeight * place[3] + gap * (place[3] - 1),
                            View.MeasureSpec.EXACTLY));
        }
        // Three rows of height 100 with gap 30 measure 360; no children give height zero.
        int heightPx = rows[0] == 0 ? 0 : rowHeight * rows[0] + gap * (rows[0] - 1);
        setMeasuredDimension(width, heightPx);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int column = (width - gap * (columns - 1)) / columns;
        // Placement is computed again rather than kept from onMeasure; it gives the same result
        // because it depends only on the children and their tags.
        int[][] pos = placeItems(new int[1]);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] place = pos[i];
            int left = place[0] * (column + gap);
            int top = place[1] * (rowHeight + gap);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
