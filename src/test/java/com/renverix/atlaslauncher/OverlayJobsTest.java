/*
 * Checks the window and split-screen overlays that OverlayManager and SplitScreenUtils create over
 * other apps. setUp allows overlays, sets up FakeSystem, installs two launchable apps and gives
 * each a task id: 5 for nav and 6 for music. Tests then check the task calls that FakeSystem
 * records, the preferences and OverlayManager's static views. tearDown removes the overlays,
 * because those statics would otherwise carry over to the next test.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.view.View;
import android.view.WindowManagerGlobal;
import app.launcher.OverlayManager;
import app.launcher.SplitHandleView;
import app.launcher.SplitScreenUtils;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class OverlayJobsTest extends JobTest {
    private ComponentName nav;
    private ComponentName music;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        FakeSystem.install();
        nav = Hosts.installApp(app, "com.example.nav", "Nav");
        music = Hosts.installApp(app, "com.example.music", "Music");
        FakeSystem.task(5, "com.example.nav");
        FakeSystem.task(6, "com.example.music");
    }

    @After
    public void tearDown() {
        OverlayManager.hideOverlays();
    }

    private static void drag(View view, float dy) {
        int[] at = Views.center(view);
        // Drags vertically only, from the view's centre by dy pixels.
        Views.drag(at[0], at[1], at[0], at[1] + dy);
    }

    @Test
    public void windowMenuClosesTheAppAndTheOverlayGoesWithIt() {
        SplitScreenUtils.openInWindow(app, nav, null);
        assertEquals(nav.flattenToString(), prefs.getString("window_app", null));
        Views.click(Views.byText(OverlayManager.menuPanel, "Закрыть"));
        // The close button removes the windowed app's own task, 5.
        assertTrue(FakeSystem.called("removeTask[5"));
        assertNull(prefs.getString("window_app", null));
        FakeSystem.tasks.clear();
        // With no tasks left, the app counts as gone. Three seconds of looper time let the overlay
        // see that and remove itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(OverlayManager.menuPanel);
        assertNull(OverlayManager.mask);
    }

    @Test
    public void splitDividerDragSavesAClampedRatio() {
        SplitScreenUtils.startSplit(app, nav, music);
        // Starting the split resizes the second app's task, 6.
        assertTrue(FakeSystem.called("resizeTask[6"));
        drag(OverlayManager.splitHandle, 60);
        float ratio = prefs.getFloat("split_ratio", 0.5f);
        // A 60 px drag moves the saved ratio above the default 0.5 but not up to the limit.
        assertTrue(ratio > 0.5f && ratio < 0.7f);
        // The split is laid out again with a new divider.
        drag(OverlayManager.splitHandle, 2000);
        // A 2000 px drag would go far past the screen, so the saved ratio is held at 0.7.
        assertEquals(0.7f, prefs.getFloat("split_ratio", 0f), 0.001f);
        assertFalse(OverlayManager.menuPanel == null);

        // The top app into a window over the widgets: one window, no divider left.
        Views.click(Views.byText(OverlayManager.menuPanel, "Верхнее — в окно над виджетами"));
        assertEquals(nav.flattenToString(), prefs.getString("window_app", null));
        // Leaving the split removes the divider, both the static field and the view in the window
        // manager.
        assertNull(OverlayManager.splitHandle);
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(v -> v instanceof SplitHandleView));
    }
}
