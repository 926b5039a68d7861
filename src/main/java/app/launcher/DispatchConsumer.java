/*
 * Accepts a value and applies it according to kind: a brightness to a car function, a hidden flag
 * to a status bar and its popup, a provider to add as a widget, or a station to play. Only the
 * station path can return early. When the station has no matching queue item, it falls back to
 * launching an app.
 */
package app.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.util.Log;
import android.view.View;

import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;

import java.util.List;
import java.util.function.Consumer;

/**
 * {@link Consumer} whose action is selected by {@code kind}; {@code target} is the object it acts on.
 */
public final class DispatchConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object arg) {
        switch (kind) {
            case 0: {
                // Unboxing throws here on a null or non-Float argument, before the car-function
                // null check is reached.
                float brightness = (Float) arg;
                ICarFunction carFunction = ((ClimateController) target).carFunction;
                if (carFunction != null) {
                    // For example, 0.5 gives Math.round(7.5) = 8, and 1.3 is clamped to 1 and
                    // gives 15. A RuntimeException from the car call is only logged.
                    try {
                        // brightness 0..1 mapped to the car's 0..15 steps
                        carFunction.setCustomizeFunctionValue(688063744, Integer.MIN_VALUE,
                                Math.round(Math.max(0.0F, Math.min(1.0F, brightness)) * 15.0F));
                    } catch (RuntimeException e) {
                        Log.w("GeeClimate", "Cannot set the screen brightness", e);
                    }
                }
                break;
            }
            case 1: {
                boolean hidden = (Boolean) arg;
                GeeStatusBar bar = (GeeStatusBar) target;
                // When the flag is true, both contentView and the popup are hidden, and the popup
                // is closed through hidePopup first; a null popupView is skipped.
                bar.contentView.setVisibility(hidden ? 8 : 0);
                StatusBarController controller = bar.homeNavBar;
                if (hidden) {
                    controller.hidePopup();
                }
                View popup = controller.popupView;
                if (popup != null) {
                    popup.setVisibility(hidden ? 8 : 0);
                }
                break;
            }
            case 2: ((HomeActivity) target).addWidget((AppWidgetProviderInfo) arg); break;
            default: {
                StationInfo station = (StationInfo) arg;
                MediaPanel panel = (MediaPanel) target;
                MediaController radio = panel.radioController;
                // A missing controller or a null queue skips the search and goes straight to the
                // app launch.
                List<MediaSession.QueueItem> queue = radio == null ? null : radio.getQueue();
                if (queue != null) {
                    for (MediaSession.QueueItem item : queue) {
                        CharSequence title = item.getDescription().getTitle();
                        // A station matches when its key has exactly the same content as an item's
                        // title. The first match is played and the method returns, so the launch
                        // fallback runs only when nothing matches.
                        if (title != null && station.key.contentEquals(title)) {
                            panel.playQueueItem(item);
                            return;
                        }
                    }
                }
                panel.launchApp("ru.yandex.mobile.fmradio");
                break;
            }
        }
    }
}
