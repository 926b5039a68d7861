/*
 * Runs one launcher shortcut, chosen by an integer action code, against a StatusBarController
 * whose statusBar serves as the Context for starting activities and showing toasts. Codes 0 and 5
 * open home (plain, or with "open_windows"), 1 performs Back, 2 and 3 launch fixed settings
 * packages, 4 opens a navigation package in a window through SplitScreenUtils, and any other code
 * opens the all-apps screen.
 */
package app.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.StockHomeRedirectService;

public final class ActionRunner implements Runnable {
    /**
     * Selects the branch in run; any value outside 0..5 falls through to the all-apps screen.
     */
    public final int action;
    public final StatusBarController target;

    public ActionRunner(StatusBarController controller, int action) {
        this.action = action;
        this.target = controller;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                target.openHome(null);
                break;
            case 1:
                // Back is only sent to the system when the controller's popupFactory supplier
                // reports false; when it reports true, this branch does nothing more.
                if (!target.popupFactory.getAsBoolean()) {
                    AccessibilityService svc = StockHomeRedirectService.instance;
                    // Global action 1 is the accessibility Back action; a missing service instance
                    // or a refused action opens accessibility settings and shows a long toast
                    // asking the user to enable the launcher's service for Back.
                    if (svc == null || !svc.performGlobalAction(1)) {
                        StockHomeRedirectService.openAccessibilitySettings(target.statusBar);
                        Toast.makeText(target.statusBar, "Для «Назад» включите службу GeeLauncher в специальных возможностях Android", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            case 2:
                Context gaCtx = target.statusBar;
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which is reported with a short "app not installed" toast.
                Intent gaIntent = gaCtx.getPackageManager().getLaunchIntentForPackage("com.geely.settings");
                if (gaIntent == null) {
                    Toast.makeText(gaCtx, "Приложение не установлено", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that
                    // may not be an Activity.
                    gaCtx.startActivity(gaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                }
            case 3:
                Context arCtx = target.statusBar;
                Intent arIntent = arCtx.getPackageManager().getLaunchIntentForPackage("com.android.settings");
                if (arIntent == null) {
                    Toast.makeText(arCtx, "Приложение не установлено", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    arCtx.startActivity(arIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                }
            case 4:
                Context ctx = target.statusBar;
                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexnavi");
                // A component is also required because openInWindow receives the ComponentName,
                // not the Intent.
                if (intent == null || intent.getComponent() == null) {
                    Toast.makeText(ctx, "Приложение не установлено", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    SplitScreenUtils.openInWindow(ctx, intent.getComponent(), null);
                    break;
                }
            case 5:
                target.openHome("open_windows");
                break;
            default:
                AllAppsActivity.open(target.statusBar);
                break;
        }
    }
}
