/*
 * AppWidgetHost that overrides view creation, so each widget it hosts is drawn in a
 * ScalingWidgetHostView instead of the default host view.
 */
package app.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

// app-widget host whose views are ScalingWidgetHostView
public final class WidgetHost extends AppWidgetHost {

    public WidgetHost(Context c, int hostId) { super(c, hostId); }

    @Override public AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new ScalingWidgetHostView(context);
    }
}
