/*
 * Routes a click to one of eight actions chosen by kind, with target and extra cast to whatever
 * that action expects. A mismatched pairing therefore fails with ClassCastException only when the
 * click happens, not at construction. The actions close a dialog or popup and then run a stored
 * action, launch an app, open a widget's settings, jump within a media queue, hand a station to a
 * picker's callback, or build a choice dialog in settings.
 */
package app.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.View;
import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;

/**
 * {@link View.OnClickListener} whose action is selected by {@code kind}; {@code target} and
 * {@code extra} are the objects it acts on.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    /**
     * kind is the last argument here, unlike the field order, and nothing checks that target and
     * extra suit the kind.
     */
    public ClickDispatcher(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View arg) {
        switch (kind) {
            // The dialog is dismissed before the item's action runs, so the action runs with the
            // dialog already closed.
            case 0: {
                ((OptionsDialog) target).dismiss();
                ((MenuItem) extra).action.run();
                break;
            }
            case 1: {
                ((StatusBarController) target).hidePopup();
                ((Runnable) extra).run();
                break;
            }
            case 2: {
                // Launches the app's component with a launcher MAIN intent. If that fails, a short
                // toast names the app's label and a HomeActionTask of kind 5 is queued on the
                // activity's executor.
                AppEntry app = (AppEntry) extra;
                HomeActivity activity = (HomeActivity) target;
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(app.component);
                    intent.addFlags(270532608);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    Toast.makeText(activity, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c "
                            + app.label, Toast.LENGTH_SHORT).show();
                    activity.executor.execute(new HomeActionTask(activity, 5));
                }
                break;
            }
            case 3: {
                HomeActivity activity = (HomeActivity) target;
                // The viewport's index is used as the widget id, and the special ids are checked
                // in order, with -3 by plain equality and the others through isBuiltInWidget. For
                // example, widgetId -3 opens settings section 1 with argument 0. Any id that
                // matches none of them is treated as a hosted widget.
                ViewportState widget = (ViewportState) extra;
                int widgetId = widget.index;
                if (HomeActivity.isBuiltInWidget(widgetId, -2)) {
                    SettingsActivity.open(activity, 2, widgetId);
                } else if (widgetId == -3) {
                    SettingsActivity.open(activity, 1, 0);
                } else if (HomeActivity.isBuiltInWidget(widgetId, -4)) {
                    SettingsActivity.open(activity, 3, widgetId);
                } else if (HomeActivity.isBuiltInWidget(widgetId, -5)) {
                    SettingsActivity.open(activity, 4, widgetId);
                } else if (HomeActivity.isBuiltInWidget(widgetId, -6)) {
                    ClimatePanel.openStockClimate(activity);
                } else {
                    try {
                        // Asks the widget host to start the widget's configure screen with intent
                        // flags 0 and request code 4. If no such activity exists or it is refused,
                        // a short toast is shown instead.
                        activity.widgetHost.startAppWidgetConfigureActivityForResult(activity, widget.index, 0, 4, null);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Toast.makeText(activity, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0432\u0438\u0434\u0436\u0435\u0442\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 4: {
                ((Dialog) target).dismiss();
                ((Runnable) extra).run();
                break;
            }
            case 5: {
                // The overlay is removed first in every case. With no controller nothing else
                // happens; otherwise other media is paused, playback jumps to the tapped queue
                // item, and play is sent only if the state is not already playing.
                MediaPanel panel = (MediaPanel) target;
                panel.removeOverlay();
                if (panel.murglarController != null) {
                    MediaSessionTracker.pauseOtherMedia("com.badmanners.murglar2");
                    panel.murglarController.getTransportControls().skipToQueueItem(((MediaSession.QueueItem) extra).getQueueId());
                    if (!MediaSessionTracker.isPlaying(panel.murglarController.getPlaybackState())) {
                        panel.murglarController.getTransportControls().play();
                    }
                }
                break;
            }
            case 6: {
                // The callback receives the station before the dialog is dismissed.
                StationPickerDialog host = (StationPickerDialog) target;
                host.callback.accept((StationInfo) extra);
                host.dismiss();
                break;
            }
            default: {
                // Builds a four-item list dialog and passes it to sizeDialog. A selection is
                // handled by DialogClickListener kind 3, which gets extra as its DispatchRunnable.
                SettingsActivity settings = (SettingsActivity) target;
                settings.sizeDialog(new AlertDialog.Builder(settings).setTitle("\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c \u043f\u043e \u043a\u043d\u043e\u043f\u043a\u0435 \u00ab\u0412\u0441\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u00bb")
                        .setItems(new String[]{
                                "\u0412\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439 \u043a\u0430\u0442\u0430\u043b\u043e\u0433",
                                "GLauncher (GIB)",
                                "Activity \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f",
                                "\u0423\u043a\u0430\u0437\u0430\u0442\u044c Activity \u0432\u0440\u0443\u0447\u043d\u0443\u044e"
                        }, new DialogClickListener(settings, (DispatchRunnable) extra, 3)).show());
                break;
            }
        }
    }
}
