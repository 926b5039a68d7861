package app.launcher;

import android.view.View;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.ArrayList;

/**
 * Long-click on a dock item of {@link HomeActivity}: shows the app's action menu.
 */
public final class DockLongClickListener implements View.OnLongClickListener {
    public final HomeActivity activity;
    public final String key;

    public DockLongClickListener(HomeActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final boolean onLongClick(View v) {
        // For an unknown key no menu is shown, but the long press is still consumed.
        AppEntry app = activity.findAppEntry(key);
        if (app != null) {
            String pkg = app.component.getPackageName();
            ArrayList<MenuItem> items = new ArrayList<>();
            // This entry is offered only when isShizukuGranted reports true. Menu order follows
            // insertion.
            if (SplitScreenUtils.isShizukuGranted()) items.add(new MenuItem("\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", new PermissionTask(activity, pkg, app, 0)));
            // Defaults to true, so a failed package lookup hides the uninstall entry.
            boolean isSystem = true;
            try { isSystem = (activity.getPackageManager().getApplicationInfo(pkg, 0).flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0; } catch (Exception ignored) {}
            if (!isSystem) items.add(new MenuItem("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", new HomeAction(activity, pkg, 1)));
            items.add(new MenuItem("\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0434\u043e\u043a\u0430", new HomeAction(activity, key, 2)));
            items.add(new MenuItem("\u0412\u044b\u0434\u0430\u0442\u044c \u043f\u0440\u0430\u0432\u0430", new PermissionTask(activity, pkg, app, 1)));
            items.add(new MenuItem("\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c", new HomeAction(activity, key, 3)));
            OptionsDialog.show(activity, app.label, items);
        }
        // Always returns true, consuming the long press so no ordinary click follows.
        return true;
    }
}
