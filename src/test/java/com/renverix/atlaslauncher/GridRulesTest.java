package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import app.launcher.GridLayoutSpec;
import app.launcher.ViewportState;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GridRulesTest {
    private static ViewportState item(int id, int x, int y, int w, int h) {
        return new ViewportState(id, x, y, w, h);
    }

    @Test
    public void builtInIdsAndTheirFurtherInstances() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.widgetItems.clear();
        assertEquals(-2, home.uniqueWidgetId(-2));
        home.widgetItems.add(item(-2, 0, 0, 96, 96));
        home.widgetItems.add(item(-12, 0, 0, 96, 96));
        assertEquals(-22, home.uniqueWidgetId(-2));
        assertTrue(HomeActivity.isBuiltInWidget(-22, -2));
        assertFalse(HomeActivity.isBuiltInWidget(-23, -2));
        assertFalse(HomeActivity.isBuiltInWidget(-3, -2));
        assertFalse(HomeActivity.isBuiltInWidget(12, 2));
    }

    @Test
    public void freeSpotIsTheNearestCellWhereTheSpanFits() {
        GridLayoutSpec grid = new GridLayoutSpec(960, 480);
        List<ViewportState> occupied = new ArrayList<>(List.of(item(-2, 0, 0, 384, 192)));
        assertFalse(HomeActivity.isCellFree(grid, 3, 1, 2, 1, occupied));
        assertTrue(HomeActivity.isCellFree(grid, 4, 1, 2, 1, occupied));
        assertFalse(HomeActivity.isCellFree(grid, 9, 0, 2, 1, occupied));
        assertEquals(new Point(4, 0), HomeActivity.findFreeSpot(grid, 300, 0, 2, 2, occupied));
        assertEquals(new Point(0, 2), HomeActivity.findFreeSpot(grid, 0, 170, 2, 2, occupied));
        assertNull(HomeActivity.findFreeSpot(grid, 0, 0, 11, 1, occupied));
        ViewportState placed = item(-4, 0, 0, 0, 0);
        HomeActivity.placeItem(placed, grid, new Point(4, 0), 3, 1);
        assertEquals(384, placed.x);
        assertEquals(288, placed.width);
        assertEquals(96, placed.height);
    }

    @Test
    public void reflowMovesTilesThatNoLongerFitAndDropsThemWhenNothingIsFree() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.widgetItems.clear();
        GridLayoutSpec narrow = new GridLayoutSpec(480, 288);
        home.widgetItems.add(item(-2, 0, 0, 384, 192));
        home.widgetItems.add(item(-4, 384, 0, 288, 96));
        assertTrue(home.reflow(narrow, false));
        assertEquals(192, home.widgetItems.get(1).x);
        assertEquals(192, home.widgetItems.get(1).y);

        home.widgetItems.add(item(-5, 0, 0, 480, 288));
        home.reflow(narrow, false);
        assertEquals(2, home.widgetItems.size());
    }
}
