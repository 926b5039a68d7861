/*
 * Consumer whose accept does one of four jobs chosen by kind. Kind 0 steps the music stream volume
 * to a target level. Kind 2 handles a touch on a media widget by opening a source-list widget in a
 * popup. Kind 1 is that popup's tap callback and defers its work by 300 ms. Any other kind
 * forwards a Boolean together with a string to a BiConsumer. Kind 2 keeps the widget id in the
 * home preferences and stores the shown popup in HomeActivity.popupWindow, so the next matching
 * touch replaces it.
 */
package app.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class EventConsumer implements Consumer {
    public final int kind;
    public final Object target;
    public final Object arg;

    public EventConsumer(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                // Step the music stream volume one notch at a time until it reaches the requested level
                int round = Math.round(((Float) value).floatValue() * 63.0f);
                while (true) {
                    // level[0] is a counter held by the caller and is not read back from
                    // AudioManager. It is updated on each step, so the next call starts from the
                    // last level reached.
                    int[] level = (int[]) target;
                    int current = level[0];
                    // Each pass moves the counter one step toward the target, so the loop ends
                    // once the two are equal.
                    if (current == round) {
                        return;
                    }
                    boolean up = round > current;
                    ((AudioManager) arg).adjustStreamVolume(3, up ? 1 : -1, 0);
                    level[0] = level[0] + (up ? 1 : -1);
                }
            case 1:
                ((HomeActivity) target).widgetBoard.postDelayed(new DispatchRunnable2(8, (PopupWindow) arg), 300L);
                return;
            case 2:
                HomeActivity homeActivity = (HomeActivity) target;
                // Touches are ignored while widgets are being edited.
                if (!homeActivity.editingWidgets) {
                    Resources resources;
                    try {
                        // The other package's resources are needed to look up its view ids; if
                        // that package is not installed, nothing happens.
                        resources = homeActivity.getPackageManager().getResourcesForApplication("com.geely.mediawidget");
                    } catch (PackageManager.NameNotFoundException e) {
                        return;
                    }
                    Rect rect = new Rect();
                    String[] idNames = {"rl_swicth_area", "iv_mediaWidget_switch", "iv_marker"};
                    ViewGroup viewGroup = (ViewGroup) arg;
                    int length = 3;
                    for (int index = 0; index < length; index++) {
                        // getIdentifier returns 0 for an unknown name, and that is treated as no
                        // view.
                        int identifier = resources.getIdentifier(idNames[index], "id", "com.geely.mediawidget");
                        View findViewById = identifier == 0 ? null : viewGroup.findViewById(identifier);
                        // Only a shown view whose on-screen rect contains the raw touch point
                        // counts. The first matching name opens the popup and ends the loop.
                        if (findViewById != null && findViewById.isShown() && findViewById.getGlobalVisibleRect(rect) && rect.contains((int) ((MotionEvent) value).getRawX(), (int) ((MotionEvent) value).getRawY())) {
                            {
                                SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("home", Context.MODE_PRIVATE);
                                int widgetId = sharedPreferences.getInt("source_list_widget", 0);
                                // A stored id of 0 means no widget yet. A stored id with no
                                // provider info is treated as lost.
                                AppWidgetProviderInfo appWidgetInfo = widgetId == 0 ? null : homeActivity.widgetManager.getAppWidgetInfo(widgetId);
                                if (appWidgetInfo == null) {
                                    if (widgetId != 0) {
                                        // The lost id is released before a new one is allocated
                                        // and stored.
                                        homeActivity.widgetHost.deleteAppWidgetId(widgetId);
                                    }
                                    widgetId = homeActivity.widgetHost.allocateAppWidgetId();
                                    sharedPreferences.edit().putInt("source_list_widget", widgetId).apply();
                                    ComponentName componentName = HomeActivity.mediaWidgetComponent;
                                    // If binding without asking is refused, the system bind screen
                                    // is started with request code 5 and no popup is shown for
                                    // this touch.
                                    if (!homeActivity.widgetManager.bindAppWidgetIdIfAllowed(widgetId, componentName)) {
                                        Intent intent = new Intent("android.appwidget.action.APPWIDGET_BIND");
                                        intent.putExtra("appWidgetId", widgetId);
                                        intent.putExtra("appWidgetProvider", componentName);
                                        try {
                                            homeActivity.startActivityForResult(intent, 5);
                                            return;
                                        } catch (ActivityNotFoundException | SecurityException e) {
                                            Toast.makeText(homeActivity, "Привязка виджета недоступна", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                    // The info is read again after binding; if it is still null,
                                    // the touch ends without a popup.
                                    appWidgetInfo = homeActivity.widgetManager.getAppWidgetInfo(widgetId);
                                    if (appWidgetInfo == null) {
                                        return;
                                    }
                                }
                                if (homeActivity.popupWindow != null) {
                                    // Only one popup is kept: the previous one is dismissed before
                                    // the new one is built.
                                    homeActivity.popupWindow.dismiss();
                                }
                                View widgetView = homeActivity.widgetHost.createView(homeActivity, widgetId, appWidgetInfo);
                                widgetView.setPadding(0, 0, 0, 0);
                                PopupWindow popup = new PopupWindow(homeActivity);
                                TapInterceptLayout content = new TapInterceptLayout(homeActivity, new EventConsumer(homeActivity, popup, 1));
                                content.addView(widgetView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                popup.setBackgroundDrawable(new ColorDrawable(0));
                                popup.setOutsideTouchable(true);
                                popup.setFocusable(true);
                                View anchor = viewGroup != null && viewGroup.getChildCount() > 0 ? viewGroup.getChildAt(0) : viewGroup;
                                // Measured with unspecified specs to get the widget's natural
                                // width for the scale below.
                                content.measure(0, 0);
                                Rect anchorRect = new Rect();
                                anchor.getGlobalVisibleRect(anchorRect);
                                // The scale makes the content as wide as the anchor; for example,
                                // a 600 px anchor and 400 px content give 1.5.
                                popup.setContentView(new ScaledFrameLayout(homeActivity, content, (float) anchorRect.width() / content.getMeasuredWidth()));
                                // With bottom gravity the y offset counts up from the window
                                // bottom, so decor height minus anchor top puts the popup's bottom
                                // edge on the anchor's top edge. For a height of 1080 and a top of
                                // 700, the offset is 380.
                                popup.showAtLocation(homeActivity.widgetBoard, Gravity.START | Gravity.BOTTOM, anchorRect.left, homeActivity.getWindow().getDecorView().getHeight() - anchorRect.top);
                                homeActivity.popupWindow = popup;
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                Boolean checked = (Boolean) value;
                ((BiConsumer) target).accept(((String[]) arg)[0], checked);
                return;
        }
    }
}
