/*
 * Drives the app drawer through Robolectric as a user would. Three apps are installed before each
 * test, and the drawer activity is built and left to settle. The tests then type into its search
 * field, click and long-press its grid, or dispatch drag events. Afterwards they read the drawer's
 * app list, the saved preferences, the started intents and the toasts. Shared helpers turn the
 * list into a space-separated label string and find the grid in the window's view tree. The base
 * class supplies the application and the preferences the drawer writes to.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import app.launcher.AppEntry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AllAppsJobsTest extends JobTest {

    @Before
    public void setUp() throws Exception {
        // Installed in the order Beta, Alpha, Gamma, so the drawer's Alpha Beta Gamma listing
        // shows that it sorts by label rather than by install order.
        Hosts.installApp(app, "com.example.beta", "Beta");
        Hosts.installApp(app, "com.example.alpha", "Alpha");
        Hosts.installApp(app, "com.example.gamma", "Gamma");
    }

    private AllAppsActivity open(Intent intent) throws Exception {
        AllAppsActivity drawer = Robolectric.buildActivity(AllAppsActivity.class, intent).setup().get();
        Hosts.settle();
        return drawer;
    }

    private AllAppsActivity open() throws Exception {
        return open(new Intent(app, AllAppsActivity.class));
    }

    /**
     * Joins the labels of the drawer's current list with single spaces; an empty list gives the
     * empty string.
     */
    private static String labels(AllAppsActivity drawer) {
        StringBuilder text = new StringBuilder();
        for (AppEntry entry : drawer.apps) text.append(entry.label).append(' ');
        return text.toString().trim();
    }

    /**
     * Takes the first GridView met in a walk of the window's views; get() throws if none is laid
     * out.
     */
    private static GridView grid(AllAppsActivity drawer) {
        return (GridView) Views.all(drawer.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof GridView).findFirst().get();
    }

    /**
     * Builds a drag event at the given point with no clip, description or local state and a false
     * result.
     */
    private static DragEvent drag(int action, float x, float y) throws Exception {
        return DragEvent.obtain(action, x, y, 0f, 0f, 0, null, null, null, null, null, false);
    }

    @Test
    public void searchAndLaunchAnApp() throws Exception {
        AllAppsActivity drawer = open();
        assertEquals("Alpha Beta Gamma", labels(drawer));
        drawer.searchField.setText("bet");
        assertEquals("Beta", labels(drawer));
        drawer.searchField.setText("нет такого");
        assertEquals("", labels(drawer));
        // With the query cleared the list is Alpha Beta Gamma again, so position 1 is Beta.
        drawer.searchField.setText("");
        grid(drawer).performItemClick(null, 1, 1);
        assertEquals("com.example.beta.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void chosenDrawerOpensInsteadOfTheBuiltInOne() {
        // The chosen drawer is stored as a flattened package/class string, and open() starts that
        // activity instead of the built-in drawer.
        prefs.edit().putString("drawer_activity", "com.example.gamma/com.example.gamma.Main").commit();
        AllAppsActivity.open(app);
        assertEquals("com.example.gamma.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragReordersAndHideModeHides() throws Exception {
        AllAppsActivity drawer = open();
        GridView grid = grid(drawer);
        // The drag is seeded by setting the dragged app and start point directly. The grid then
        // gets start, location and end events at the centre of the third cell, and Alpha dropped
        // on Gamma's cell gives Beta Gamma Alpha.
        drawer.draggedApp = drawer.apps.get(0);
        drawer.dragStartX = 0;
        drawer.dragStartY = 0;
        View last = grid.getChildAt(2);
        float x = last.getLeft() + last.getWidth() / 2f, y = last.getTop() + last.getHeight() / 2f;
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0));
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, x, y));
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, x, y));
        assertEquals("Beta Gamma Alpha", labels(drawer));
        // The order is stored as a JSON array of package/class strings, with each slash written
        // escaped.
        assertTrue(prefs.getString("all_apps_order", "").startsWith(
                "[\"com.example.beta\\/com.example.beta.Main\",\"com.example.gamma\\/com.example.gamma.Main\""));

        Views.click(Views.byText(drawer.getWindow().getDecorView(), "Скрыть приложения"));
        // In hide mode a tap hides the app instead of launching it; position 0 is now Beta.
        grid.performItemClick(null, 0, 0);
        assertTrue(prefs.getString("hidden_apps", "").contains("com.example.beta"));
        Views.click(Views.byText(drawer.getWindow().getDecorView(), "Готово"));
        assertEquals("Gamma Alpha", labels(drawer));
    }

    @Test
    public void appMenuOpensDetailsAndReportsUnavailableUninstall() throws Exception {
        AllAppsActivity drawer = open();
        drawer.searchField.setText("alpha");
        GridView grid = grid(drawer);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Item 0 of the long-press menu is the details entry, which must open the system details
        // screen for that package.
        assertEquals("О приложении", items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.alpha", details.getDataString());

        // From here Robolectric fails to start activities it cannot resolve, so the uninstall
        // request cannot be served and the drawer must answer with its toast.
        shadowOf(app).checkActivities(true);
        drawer.appMenu = null;
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить", menu.getListView().getAdapter().getItem(1));
        menu.getListView().performItemClick(null, 1, 1);
        assertEquals("Удаление недоступно", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newSplitPicksTopThenBottomAndSavesThePreset() throws Exception {
        AllAppsActivity.start(app, "new_split");
        AllAppsActivity drawer = open(shadowOf(app).getNextStartedActivity());
        GridView grid = grid(drawer);
        // Position 0 picks Alpha for the top half. The drawer stays open with a hint until
        // position 2, Gamma, completes the pair, which is then saved as a preset.
        grid.performItemClick(null, 0, 0);
        assertEquals("«Alpha» будет сверху. Выберите приложение для нижней половины.", drawer.hintView.getText().toString());
        assertFalse(drawer.isFinishing());
        grid.performItemClick(null, 2, 2);
        assertTrue(prefs.getString("split_presets", "").contains("com.example.gamma"));
        assertTrue(drawer.isFinishing());
    }
}
