package app.launcher;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.net.Network;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renverix.atlaslauncher.AllAppsActivity;
import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.MediaAccessService;
import com.renverix.atlaslauncher.SettingsActivity;
import com.renverix.atlaslauncher.ShellConsoleActivity;
import com.renverix.atlaslauncher.ShizukuStarter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

/** Runnable shared by many call sites; {@code kind} selects the action. */
public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;
    

	/**
	 * Binds the target, the payload and the action kind. Their runtime types must match what run()
	 * expects for that kind, or run() throws ClassCastException.
	 */
	public DispatchRunnable(Object t, Object p, int k) {
		this.target = t;
		this.payload = p;
		this.kind = k;
	}

	@Override
	public final void run() {
		// Kinds 0 to 24 each cast target and payload to their own types.
		switch (this.kind) {
			case 0: {
				AllAppsActivity drawer = (AllAppsActivity) this.target;
				drawer.apps = (ArrayList) this.payload;
				drawer.showApps();
				break;
			}
			case 1: {
				OpenAppsPanel panel = (OpenAppsPanel) this.target;
				final View v = (View) this.payload;
				panel.appsContainer.removeView(v);
				// The empty view appears only once the last row has been removed.
				if (panel.appsContainer.getChildCount() == 0) {
					panel.emptyView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 2: {
				OpenAppsPanel panel = (OpenAppsPanel) this.target;
				final ActivityManager.RunningTaskInfo t = (ActivityManager.RunningTaskInfo) this.payload;
				// If the recent task cannot be reopened, the package's launch intent is started instead.
				// If the package has no launch intent, nothing happens.
				if (!SplitScreenUtils.openRecentTask(t.taskId)) {
					Intent launch = panel.statusBar.getPackageManager()
							.getLaunchIntentForPackage(t.baseIntent.getComponent().getPackageName());
					if (launch != null) {
						// The launch runs on the main handler as kind 3.
						panel.mainHandler.post(new DispatchRunnable(panel,launch, 3));
					}
				}
				break;
			}
			case 3: {
				OpenAppsPanel panel = (OpenAppsPanel) this.target;
				final Intent launch = (Intent) this.payload;
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				panel.statusBar.startActivity(launch);
				break;
			}
			case 4: {
				OpenAppsPanel panel = (OpenAppsPanel) this.target;
				panel.windowManager.removeView((View) this.payload);
				break;
			}
			case 5: {
				ShadePanel shade = (ShadePanel) this.target;
				shade.windowManager.removeView((View) this.payload);
				break;
			}
			case 6: {
				ShadePanel shade = (ShadePanel) this.target;
				final MediaAccessService s = (MediaAccessService) this.payload;
				s.cancelAllNotifications();
				shade.refreshNotifications();
				break;
			}
			case 7: {
				// best is an in/out array. best[0] is the default and receives the stored setting, so it
				// stays unchanged when the setting is absent.
				int[] best = (int[]) this.target;
				GeeStatusBar bar = (GeeStatusBar) this.payload;
				final ContentResolver cr = bar.getContentResolver();
				best[0] = Settings.System.getInt(cr, "android.car.VOLUME_GROUP/0", best[0]);
				break;
			}
			case 8: {
				PeriodicProbe probe = (PeriodicProbe) this.target;
				Network net = (Network) this.payload;
				boolean reached = false;
				// Probe the first two URLs through the given network
				for (int i = 0; i < 2; i++) {
					// Only the first two PROBE_URLS are tried, so the array must hold at least two
					// entries.
					String url = GeeStatusBar.PROBE_URLS[i];
					try {
						HttpURLConnection conn = (HttpURLConnection) net.openConnection(new URL(url));
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						// Redirects are not followed, so a 3xx answer counts as reachable. getResponseCode
						// returns -1 for an invalid response, and the code > 0 check rejects it.
						conn.setInstanceFollowRedirects(false);
						conn.setUseCaches(false);
						int code = conn.getResponseCode();
						conn.disconnect();
						if (code > 0 && code < 400) {
							reached = true;
							break;
						}
					} catch (IOException ignored) {
						// try next URL
					}
				}
				// The result goes back on the bar's handler. reached stays false when both probes failed
				// or threw.
				probe.bar.handler.post(new ActionRunnable(probe, net, reached, 0));
				break;
			}
			case 9: {
				HomeActivity home = (HomeActivity) this.target;
				// The load can finish after the activity is gone, so the result is dropped in that case.
				if (home.isDestroyed()) return;
				home.appEntries.clear();
				home.appEntries.addAll((List<app.launcher.AppEntry>) this.payload);
				// appsCache refers to the payload list itself, while appEntries holds its own copy of
				// the elements.
				HomeActivity.appsCache = (List<app.launcher.AppEntry>) this.payload;
				home.rebuildDock();
				break;
			}
			case 10: {
				FrameLayout container = (FrameLayout) this.target;
				container.removeView((FrameLayout) this.payload);
				break;
			}
			case 11: {
				HomeActivity home = (HomeActivity) this.target;
				final AppEntry e = (AppEntry) this.payload;
				boolean ok = SplitScreenUtils.forceStopPackage(e.component.getPackageName());
				Toast.makeText(home, ok ? (e.label + " остановлено") : "Не удалось остановить",
						Toast.LENGTH_SHORT).show();
				break;
			}
			case 12: {
				MediaPanel panel = (MediaPanel) this.target;
				final MediaBrowser.MediaItem item = (MediaBrowser.MediaItem) this.payload;
				Uri url = null;
				final String id = item.getMediaId();
				// Only ids starting with "vk/" produce a playlist URI; any other id passes null to
				// openPlayerApp. Groups 1 and 2 are joined by "_", and group 3 is appended only when it
				// matched. For example, groups "5", "7" and null end in "5_7".
				if (id != null && id.startsWith("vk/")) {
					Matcher m = MediaPanel.PLAYLIST_URL_PATTERN.matcher(id);
					if (m.find()) {
						final String hash = m.group(3);
						url = Uri.parse("https://vk.com/music/playlist/" + m.group(1) + "_" + m.group(2)
								+ (hash != null ? "_" + hash : ""));
					}
				}
				panel.openPlayerApp(url);
				break;
			}
			case 13: {
				MediaPanel panel = (MediaPanel) this.target;
				final MediaSession.QueueItem item = (MediaSession.QueueItem) this.payload;
				panel.playQueueItem(item);
				break;
			}
			case 14: {
				StringBuilder sb = new StringBuilder("Открывать: ");
				final SettingsActivity settings = (SettingsActivity) this.target;
				String comp = settings.prefs.getString("drawer_activity", "");
				String label;
				// An empty preference means the built-in catalog. A value that is not a flattened
				// component is shown as is. An uninstalled component gets an "unavailable" suffix.
				if (comp.isEmpty()) {
					label = "встроенный каталог";
				} else if (comp.equals("com.salat.gbinder/com.salat.gbinder.AppLauncher")) {
					label = "GLauncher (GIB)";
				} else {
					ComponentName cn = ComponentName.unflattenFromString(comp);
					if (cn == null) {
						label = comp;
					} else {
						PackageManager pm = settings.getPackageManager();
						try {
							ActivityInfo ai = pm.getActivityInfo(cn, 0);
							final String appName = String.valueOf(ai.applicationInfo.loadLabel(pm));
							final String actName = String.valueOf(ai.loadLabel(pm));
							// The activity label is appended only when it differs from the app label. For
							// example, "Foo" and "Bar" give "Foo · Bar", while "Foo" and "Foo" give "Foo".
							label = actName.equals(appName) ? appName : appName + " · " + actName;
						} catch (PackageManager.NameNotFoundException e) {
							label = comp + " · недоступно";
						}
					}
				}
				String newText = sb.append(label).toString();
				((Button) this.payload).setText(newText);
				break;
			}
			case 15: {
				SettingsActivity settings = (SettingsActivity) this.target;
				final TextView[] tabViews = (TextView[]) this.payload;
				int idx = SplitScreenUtils.accentPalette(settings);
				// Exactly five tabs are styled, so tabViews needs at least five entries. If the palette
				// index falls outside 0 to 4, no tab is outlined.
				for (int i = 0; i < 5; i++) {
					TextView tv = tabViews[i];
					boolean selected = (i == idx);
					GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{SplitScreenUtils.accentPalettes[(i >= 0) && (i < 5) ? i : 0][0], SplitScreenUtils.accentPalettes[(i >= 0) && (i < 5) ? i : 0][1]});
					d.setCornerRadius(SplitScreenUtils.dpToPx(settings, 18));
					if (selected) {
						d.setStroke(SplitScreenUtils.dpToPx(settings, 3),
								SplitScreenUtils.isDarkTheme ? 0xFF19191F : 0xFFFFFFFF);
					}
					tv.setBackground(d);
				}
				break;
			}
			case 16: {
				SettingsActivity settings = (SettingsActivity) this.target;
				((LayoutRunnable) this.payload).run();
				if (settings.prefs.getInt(WidgetLayouts.suffixKey(settings.widgetId, "connectivity_style"), 1) == 2
						&& settings.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					settings.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
				}
				break;
			}
			case 17: {
				SettingsActivity settings = (SettingsActivity) this.target;
				// The overlay settings screen opens only when the permission is missing. The payload runs
				// right away without waiting for the grant.
				if (!Settings.canDrawOverlays(settings)) {
					Uri uri = Uri.parse("package:" + settings.getPackageName());
					settings.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri));
				}
				((SettingsActionRunnable) this.payload).run();
				break;
			}
			case 18: {
				SettingsActivity settings = (SettingsActivity) this.target;
				Toast.makeText(settings, (String) this.payload, Toast.LENGTH_SHORT).show();
				break;
			}
			case 19: {
				ImageView iv = (ImageView) this.target;
				iv.setImageBitmap((Bitmap) this.payload);
				break;
			}
			case 20: {
				ShellConsoleActivity console = (ShellConsoleActivity) this.target;
				final String[] ss = (String[]) this.payload;
				// The payload must hold at least two strings.
				console.runCommand(ss[0], ss[1]);
				break;
			}
			case 21: {
				ShellConsoleActivity console = (ShellConsoleActivity) this.target;
				console.appendOutput((String) this.payload + "\n");
				break;
			}
			case 22: {
				ShizukuConnection connection = (ShizukuConnection) this.target;
				final Exception e = (Exception) this.payload;
				connection.activity.setStatus("Связь есть, UID не прочитан: "
						+ e.getClass().getSimpleName() + ": " + e.getMessage());
				break;
			}
			case 23: {
				Context context = (Context) this.target;
				final Runnable callback = (Runnable) this.payload;
				final AtomicBoolean starting = ShizukuStarter.starting;
				try {
					ShizukuStarter.startShizuku(context);
				} finally {
					// The flag is cleared in finally, so a start that throws does not leave it set. The
					// callback is optional and runs in both cases.
					starting.set(false);
					if (callback != null) callback.run();
				}
				break;
			}
			case 24: {
				ComponentName cn = (ComponentName) this.target;
				final int taskId = SplitScreenUtils.findTaskIdForPackage(cn.getPackageName());
				// A negative id means no task was found for the package, and nothing is placed.
				if (taskId >= 0) {
					SplitScreenUtils.placeTask(taskId, (Rect) this.payload, true);
				}
				break;
			}
		}
	}
}
