package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;

// Scales the UI density: densityDpi is derived from the display's initial density
// multiplied by the user's "ui_scale" preference (in tenths, clamped to 10..20).
public abstract class DensityActivity extends Activity {
    /**
     * Stored values are clamped: 25 becomes 20, 5 becomes 10, and an unset value gives 15.
     */
    public static int getUiScale(Context ctx) {
        return Math.max(10, Math.min(20, ctx.getSharedPreferences("home", MODE_PRIVATE)
                .getInt("ui_scale", 15)));
    }

    // Unmodified display density, fetched via the hidden IWindowManager.getInitialDisplayDensity.
    // Cached once, since densityDpi is overwritten below.
    public static int cachedDensity;

    public static int getBaseDensity(Context ctx) {
        // A positive value means the density is already resolved, so later calls skip reflection.
        if (cachedDensity > 0) {
            return cachedDensity;
        }
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object wms = wmg.getMethod("getWindowManagerService").invoke(null);
            cachedDensity = (int) wms.getClass()
                    .getMethod("getInitialDisplayDensity", int.class)
                    .invoke(wms, Display.DEFAULT_DISPLAY);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("GeeLauncher", "No initial display density", e);
        }
        // Fallback when reflection fails or returns a non-positive value.
        if (cachedDensity <= 0) {
            cachedDensity = ctx.getResources().getDisplayMetrics().densityDpi;
        }
        return cachedDensity;
    }

    @Override
    public final void attachBaseContext(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // The int product is divided as a float, then rounded. Base 420 at scale 15 gives 630, and
        // 411 at 13 gives 534.3, so 534.
        config.densityDpi = Math.round(getBaseDensity(base) * getUiScale(base) / 10f);
        super.attachBaseContext(base.createConfigurationContext(config));
    }
}
