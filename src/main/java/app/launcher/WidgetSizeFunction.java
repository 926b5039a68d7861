/*
 * Given a ComponentName, inflates the widget provider's initialLayout inside that package's
 * context and returns the root view's layout width and height as a Point. It falls back to (0, 0)
 * when the layout gives no fixed positive size or when loading fails.
 */
package app.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.function.Function;

/**
 * Reads the size declared by a widget's initial layout in the provider's
 * package; returns an empty {@link Point} when it cannot be determined.
 */
public final class WidgetSizeFunction implements Function {

    public final HomeActivity activity;
    public final AppWidgetProviderInfo providerInfo;

    public WidgetSizeFunction(HomeActivity activity, AppWidgetProviderInfo providerInfo) {
        this.activity = activity;
        this.providerInfo = providerInfo;
    }

    @Override
    public final Object apply(Object component) {
        ComponentName name = (ComponentName) component;
        try {
            // A package context is needed so the layout resource id resolves against the
            // provider's resources rather than the launcher's.
            Context context = activity.createPackageContext(name.getPackageName(), 0);
            ViewGroup.LayoutParams layoutParams = LayoutInflater.from(context)
                    .inflate(providerInfo.initialLayout, new FrameLayout(context), false).getLayoutParams();
            // match_parent and wrap_content are negative and zero is excluded, so only explicit
            // sizes pass this check.
            if (layoutParams.width > 0 && layoutParams.height > 0) {
                return new Point(layoutParams.width, layoutParams.height);
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // fall back to an empty size
        }
        return new Point();
    }
}
