/*
 * Converts the "home" SharedPreferences to and from a JSON document. The document holds a format
 * tag, version 1, creation time, app version, package name, and a settings object that maps each
 * key to an encodeValue pair {t, v}. createBackup leaves device-local keys out, and restoreBackup
 * keeps their current values on the device. restoreBackup rejects a foreign format or a higher
 * version by throwing JSONException, and callers tell the two cases apart by its message.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renverix.atlaslauncher.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Settings backup: export and restore of the "home" SharedPreferences. */
public abstract class SettingsBackup {
	private static final String TAG = "GeeClimate";

	/** Device-local keys: left out of a backup (except a wallpaper that
	 *  isResourceUri accepts) and kept as they are on restore. */
	public static final HashSet<String> skippedKeys = new HashSet<>(Arrays.asList(
			"wallpaper", "wallpaper_video",
			"wallpaper_slideshow_images", "wallpaper_slideshow_changed_at",
			"wallpaper_slideshow_boot", "gee_splash_boot", "widgets_hidden",
			"dock_visible"));

	/** Serializes every saved preference into a self-describing JSON document. */
	public static JSONObject createBackup(Context context) throws JSONException {
		SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
		JSONObject backup = new JSONObject();
		backup.put("format", "geelauncher-backup");
		backup.put("version", 1);
		backup.put("created",
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
		String versionName = "";
		// If the lookup fails, "app" is stored as an empty string; restoreBackup never reads this
		// field.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName + " (" + pi.versionCode + ")";
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		backup.put("app", versionName);
		backup.put("package", context.getPackageName());
		JSONObject settings = new JSONObject();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// This key is checked before the skippedKeys test because it is also in that set, and
			// only this branch lets part of it through.
			if ("wallpaper_slideshow_images".equals(key)) {
				// Only the slides that isResourceUri accepts are carried over
				JSONArray kept = new JSONArray();
				try {
					// A parse failure is logged, and any slides accepted before it are still kept.
					JSONArray all = new JSONArray(String.valueOf(value));
					for (int i = 0; i < all.length(); i++) {
						String slide = all.getString(i);
						if (HomeActivity.isResourceUri(slide)) {
							kept.put(slide);
						}
					}
				} catch (JSONException ex) {
					Log.w(TAG, "Cannot read slideshow images", ex);
				}
				// An empty result drops the key entirely rather than storing an empty list.
				if (kept.length() == 0) {
					continue;
				}
				value = kept.toString();
			} else if (skippedKeys.contains(key)
					&& !("wallpaper".equals(key) && value instanceof String
					&& HomeActivity.isResourceUri((String) value))) {
				continue;
			}
			// A value type that encodeValue does not handle becomes an object with no "t", which
			// restoreBackup later skips with a warning.
			settings.put(key, encodeValue(value));
		}
		backup.put("settings", settings);
		return backup;
	}

	/** Restores a backup: device-local keys keep their state, the rest of the
	 *  settings are replaced wholesale. */
	public static void restoreBackup(Context context, String text) throws JSONException {
		// Text that is not JSON throws here, and callers show this as not being a backup.
		JSONObject backup = new JSONObject(text);
		if (!"geelauncher-backup".equals(backup.optString("format"))) {
			throw new JSONException("not a GeeLauncher backup");
		}
		// A missing version counts as 0 and is accepted, while version 2 throws with "newer" in
		// its message.
		if (backup.optInt("version", 0) > 1) {
			throw new JSONException("made by a newer GeeLauncher");
		}
		JSONObject settings = backup.optJSONObject("settings");
		if (settings == null) {
			throw new JSONException("no settings in the file");
		}
		SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
		// Everything is cleared except the device-local keys, which are
		// written back with their current values
		Map<String, ?> current = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> entry : current.entrySet()) {
			if (!skippedKeys.contains(entry.getKey())) {
				continue;
			}
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Set<?>) {
				HashSet<String> set = new HashSet<>();
				for (Object element : (Set<?>) value) {
					set.add(String.valueOf(element));
				}
				editor.putStringSet(key, set);
			}
		}
		Iterator<String> keys = settings.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Entries whose value is not a JSON object are ignored.
			JSONObject stored = settings.optJSONObject(key);
			if (stored == null) {
				continue;
			}
			// This branch reads "v" whatever "t" says. Object items use their "id" field (absent
			// means 0), numbers are used directly, and anything else counts as Integer.MAX_VALUE
			// and is dropped. For example, [{"id":-2},5,{"x":1}] keeps only the first item.
			if ("widgets".equals(key)) {
				// Widget placements are device-local; only entries with a negative id are kept
				String kept = stored.optString("v");
				JSONArray panelsOnly = new JSONArray();
				try {
					JSONArray all = new JSONArray(kept);
					for (int i = 0; i < all.length(); i++) {
						Object item = all.get(i);
						int id = item instanceof JSONObject ? ((JSONObject) item).optInt("id")
								: item instanceof Number ? ((Number) item).intValue() : Integer.MAX_VALUE;
						if (id < 0) {
							panelsOnly.put(item);
						}
					}
				} catch (JSONException ex) {
					Log.w(TAG, "Cannot read widget placements", ex);
				}
				// The key is always written, so an unreadable value ends up as an empty array "[]"
				// instead of being absent.
				editor.putString(key, panelsOnly.toString());
				continue;
			}
			switch (stored.optString("t")) {
				case "b":
					editor.putBoolean(key, stored.optBoolean("v"));
					break;
				case "i":
					editor.putInt(key, stored.optInt("v"));
					break;
				case "l":
					editor.putLong(key, stored.optLong("v"));
					break;
				case "f":
					// The double is narrowed to float, the type the preference was saved with.
					editor.putFloat(key, (float) stored.optDouble("v"));
					break;
				case "s":
					editor.putString(key, stored.optString("v"));
					break;
				case "ss":
					JSONArray array = stored.optJSONArray("v");
					HashSet<String> set = new HashSet<>();
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							set.add(array.optString(i));
						}
					}
					editor.putStringSet(key, set);
					break;
				default:
					Log.w(TAG, "Unknown backup value type "
							+ stored.optString("t") + " for " + key);
			}
		}
		// apply() changes the in-memory prefs at once and writes them to disk in the background.
		editor.apply();
	}

	/**
	 * Wraps a preference value as {t, v}, where t is one of b, i, l, f, s or ss, matching the
	 * cases in restoreBackup. Sets drop null elements and store the rest as strings, and any other
	 * type yields an empty object.
	 */
	public static JSONObject encodeValue(Object value) throws JSONException {
		JSONObject typed = new JSONObject();
		if (value instanceof Boolean) {
			typed.put("t", "b");
			typed.put("v", value);
		} else if (value instanceof Integer) {
			typed.put("t", "i");
			typed.put("v", value);
		} else if (value instanceof Long) {
			typed.put("t", "l");
			typed.put("v", value);
		} else if (value instanceof Float) {
			typed.put("t", "f");
			typed.put("v", value);
		} else if (value instanceof String) {
			typed.put("t", "s");
			typed.put("v", value);
		} else if (value instanceof Set<?>) {
			typed.put("t", "ss");
			JSONArray array = new JSONArray();
			for (Object element : (Set<?>) value) {
				if (element != null) {
					array.put(String.valueOf(element));
				}
			}
			typed.put("v", array);
		}
		return typed;
	}
}
