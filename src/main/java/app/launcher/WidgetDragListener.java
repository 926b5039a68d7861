/*
 * Touch handler for a tile on the widget board that moves it, or resizes it when resizing is true,
 * working directly on the ViewportState item in dp. ACTION_DOWN saves the starting geometry, span
 * and page. Each ACTION_MOVE updates the item and the container's layout params, arms an edge
 * page-turn timer, and shows activity.placeholderView where computeDropPlacement would snap the
 * item. ACTION_UP commits the snapped placement and saves; a cancel or failed placement restores
 * the start values. Every event returns true.
 */
package app.launcher;

import android.appwidget.AppWidgetHostView;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;

public final class WidgetDragListener implements View.OnTouchListener {
    public final FrameLayout container;
    public final ViewportState item;
    public final boolean resizing;
    public final int minWidth;
    public final int minHeight;
    public final ViewGroup hostView;
    public final HomeActivity activity;

    /**
     * Posted to the board 500 ms after the finger enters a side edge band, and removed when it
     * leaves the band or the gesture ends.
     */
    public final PeriodicTask edgeScroller;
    /**
     * Cleared on down; if true at release, a HomeActionTask is posted to the board.
     */
    public boolean moved;
    public float downX;
    public float downY;
    /**
     * The start fields hold the item's state at the down event; they are the base for drag deltas
     * and are restored on cancel or a failed drop.
     */
    public int startX;
    public int startY;
    public int startWidth;
    public int startHeight;
    public int startSpan;
    public int startPage;
    /**
     * -1 for the left band, 1 for the right, 0 elsewhere.
     */
    public int edgeDirection;

    public WidgetDragListener(HomeActivity activity, FrameLayout container, ViewportState item,
            boolean resizing, int minWidth, int minHeight, ViewGroup hostView) {
        this.container = container;
        this.item = item;
        this.resizing = resizing;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.hostView = hostView;
        this.activity = activity;
        this.edgeScroller = new PeriodicTask(3, this);
    }

    // Snaps the item to the grid; returns null if there is no free spot for it.
    public final ViewportState computeDropPlacement(GridLayoutSpec grid) {
        // Only items on the item's page are obstacles, and the item itself is removed so its
        // current spot does not block it.
        ArrayList<ViewportState> occupied = HomeActivity.filterByPage(activity.widgetItems, item.scroll);
        occupied.remove(item);

        int gridCols = grid.countX;
        int cellW = grid.tileWidth;
        // Resizing rounds the size to the nearest span within 1 to the grid size, so width 250
        // over 100-wide cells gives 3; moving takes the span from tilesFor.
        int spanX = resizing
                ? Math.max(1, Math.min(gridCols, Math.round((float) item.width / cellW)))
                : GridLayoutSpec.tilesFor(item.width, cellW, gridCols);
        int gridRows = grid.countY;
        int cellH = grid.tileHeight;
        int spanY = resizing
                ? Math.max(1, Math.min(gridRows, Math.round((float) item.height / cellH)))
                : GridLayoutSpec.tilesFor(item.height, cellH, gridRows);

        Point placement;
        if (resizing) {
            int expandedSpanX = Math.max(spanX, GridLayoutSpec.tilesFor(minWidth, cellW, gridCols));
            int expandedSpanY = Math.max(spanY, GridLayoutSpec.tilesFor(minHeight, cellH, gridRows));
            // A resize stays anchored at the cell holding the start corner (startX 230 with cell
            // width 100 gives column 2). It grows to at least the minimum size's span and fails
            // unless it fits the grid and isCellFree agrees; no other spot is tried.
            int cellCol = startX / cellW;
            int cellRow = startY / cellH;
            boolean inBounds = cellCol + expandedSpanX <= gridCols && cellRow + expandedSpanY <= gridRows;
            placement = inBounds
                    && activity.getClass() != null
                    && HomeActivity.isCellFree(grid, cellCol, cellRow, expandedSpanX, expandedSpanY, occupied)
                    ? new Point(cellCol, cellRow)
                    : null;
            spanX = expandedSpanX;
            spanY = expandedSpanY;
        } else {
            // A move asks findFreeSpot for a spot from the item's current x and y.
            placement = activity.getClass() == null
                    ? null
                    : HomeActivity.findFreeSpot(grid, item.x, item.y, spanX, spanY, occupied);
        }

        if (placement == null) return null;

        // The result is a new ViewportState with the same index, so the dragged item is unchanged
        // and the move handler can call this on every event.
        ViewportState placed = new ViewportState(item.index, 0, 0, 0, 0);
        if (activity.getClass() != null) {
            HomeActivity.placeItem(placed, grid, placement, spanX, spanY);
        }
        return placed;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            startX = item.x;
            startY = item.y;
            startWidth = item.width;
            startHeight = item.height;
            startSpan = item.offset;
            startPage = item.scroll;
            edgeDirection = 0;
            moved = false;
            // Stops parents intercepting the drag; raising the tile's parent in Z draws it above
            // its siblings until release.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            ((View) container.getParent()).setTranslationZ(1.0f);
            return true;
        }
        int action2 = event.getActionMasked();
        int index = item.index;
        if (action2 == MotionEvent.ACTION_MOVE) {
            float rawDeltaX = event.getRawX() - downX;
            // Deltas are converted to dp because item geometry is in dp; activity.dp converts back
            // for layout params.
            int deltaX = activity.pxToDp(rawDeltaX);
            int deltaY = activity.pxToDp(event.getRawY() - downY);
            int pageWidth = activity.pxToDp(activity.widgetBoard.getWidth());
            int pageHeight = activity.pxToDp(activity.widgetBoard.getHeight()
                    - activity.widgetBoard.getPaddingTop());

            if (resizing) {
                // Resizing keeps the minimum size and stops at the page edge: page 800, x 500,
                // start width 200 and delta 150 give min(300, 350) = 300.
                item.width = Math.min(pageWidth - item.x, Math.max(minWidth, startWidth + deltaX));
                item.height = Math.min(pageHeight - item.y, Math.max(minHeight, startHeight + deltaY));
            } else {
                // A move keeps the whole tile on the page: page 800, width 200, start 500 and
                // delta 200 give 600.
                item.x = Math.max(0, Math.min(pageWidth - item.width, startX + deltaX));
                item.y = Math.max(0, Math.min(pageHeight - item.height, startY + deltaY));
            }

            FrameLayout.LayoutParams tileParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            tileParams.width = activity.dp(item.width);
            tileParams.height = activity.dp(item.height);
            tileParams.leftMargin = activity.dp(item.x);
            tileParams.topMargin = activity.dp(item.y);
            container.setLayoutParams(tileParams);

            if (resizing && HomeActivity.isSpecialId(index, -2)) {
                // For the -2 special id, offset scales with the width and never drops below 28; a
                // start offset of 40 at width 200 becomes 60 at width 300.
                item.offset = Math.max(28, Math.round((float) startSpan * item.width / startWidth));
            }
            // Hosts other than AppWidgetHostView are refreshed live; an AppWidgetHostView only
            // gets its new size at release.
            if (resizing && !(hostView instanceof AppWidgetHostView)) {
                activity.applyWidgetExtras(hostView, item);
            }

            // Holding a dragged item near a side edge turns the page after a delay.
            if (!resizing && HomeActivity.hasMultiplePages(activity)) {
                int[] loc = new int[2];
                activity.widgetBoard.getLocationOnScreen(loc);
                float edgeX = event.getRawX() - loc[0];
                // The edge band is 56dp wide on each side, measured from the board's left edge on
                // screen.
                int nextDirection = edgeX < activity.dp(56) ? -1
                        : (edgeX > activity.widgetBoard.getWidth() - activity.dp(56) ? 1 : 0);
                // The timer is re-armed only when the band changes, so holding still inside a band
                // lets the pending turn fire.
                if (nextDirection != edgeDirection) {
                    edgeDirection = nextDirection;
                    activity.widgetBoard.removeCallbacks(edgeScroller);
                    if (nextDirection != 0) {
                        activity.widgetBoard.postDelayed(edgeScroller, 500L);
                    }
                }
            }

            // Preview the drop target: accent color if it fits, red otherwise.
            GridLayoutSpec grid = activity.getGridMetrics();
            ViewportState target = grid == null ? null : computeDropPlacement(grid);
            boolean hasTarget = target != null;
            // With no fit, or no grid metrics, the red placeholder sits at the start geometry
            // instead.
            int highlightColor = hasTarget ? HomeActivity.accentColor : Color.rgb(239, 83, 80);

            FrameLayout.LayoutParams placeholderParams = new FrameLayout.LayoutParams(
                    activity.dp(hasTarget ? target.width : startWidth),
                    activity.dp(hasTarget ? target.height : startHeight));
            placeholderParams.leftMargin = activity.dp(hasTarget ? target.x : startX);
            placeholderParams.topMargin = activity.dp(hasTarget ? target.y : startY);
            activity.placeholderView.setLayoutParams(placeholderParams);
            activity.placeholderView.setBackground(activity.createRoundedBackground(
                    Color.argb(64, Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor)),
                    highlightColor, 12));
            activity.placeholderView.setVisibility(View.VISIBLE);
            return true;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            activity.placeholderView.setVisibility(View.GONE);
            activity.widgetBoard.removeCallbacks(edgeScroller);

            GridLayoutSpec grid = activity.getGridMetrics();
            // A cancel always reverts, as does a drop with no grid metrics or no free spot.
            ViewportState target = event.getActionMasked() == MotionEvent.ACTION_CANCEL || grid == null
                    ? null : computeDropPlacement(grid);

            if (target == null) {
                item.x = startX;
                item.y = startY;
                item.width = startWidth;
                item.height = startHeight;
                // The start page is put back on both the item and activity.currentPage.
                activity.currentPage = item.scroll = startPage;
            } else {
                item.x = target.x;
                item.y = target.y;
                item.width = target.width;
                item.height = target.height;
                if (HomeActivity.isSpecialId(index, -2) && resizing) {
                    item.offset = Math.max(28, Math.round((float) startSpan * item.width / startWidth));
                }
                // saveWidgets is called only after a successful drop.
                activity.saveWidgets();
            }

            // This runs on both paths; after a revert the width equals startWidth, so offset
            // returns to max(28, startSpan).
            if (HomeActivity.isSpecialId(index, -2) && resizing) {
                item.offset = Math.max(28, Math.round((float) startSpan * item.width / startWidth));
            }
            FrameLayout.LayoutParams tileParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            tileParams.width = activity.dp(item.width);
            tileParams.height = activity.dp(item.height);
            tileParams.leftMargin = activity.dp(item.x);
            tileParams.topMargin = activity.dp(item.y);
            container.setLayoutParams(tileParams);

            if (resizing) {
                // The widget host gets the same size as both minimum and maximum, with no extra
                // options.
                if (hostView instanceof AppWidgetHostView) {
                    ((AppWidgetHostView) hostView).updateAppWidgetSize(null,
                            item.width, item.height, item.width, item.height);
                } else {
                    activity.applyWidgetExtras(hostView, item);
                }
            }

            ((View) container.getParent()).setTranslationZ(0.0f);
            if (moved) {
                activity.widgetBoard.post(new HomeActionTask(activity, 2));
            }
        }
        return true;
    }
}
