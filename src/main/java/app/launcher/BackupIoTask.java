/*
 * Writes a settings backup to a content Uri when mode is 0, and otherwise reads one from it.
 * SettingsBackup does the JSON work, and the activity's ContentResolver supplies the stream. Every
 * outcome is posted to the UI thread with runOnUiThread as a DispatchRunnable message, and a
 * successful restore also posts a SettingsActionRunnable.
 */
package app.launcher;

import android.net.Uri;
import android.util.Log;

import com.renverix.atlaslauncher.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public final class BackupIoTask implements Runnable {
	public final SettingsActivity activity;
	public final Uri uri;
	public final int mode;

	public BackupIoTask(SettingsActivity activity, Uri uri, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public void run() {
		SettingsActivity settings = activity;
		Uri fileUri = uri;
		if (mode == 0) {
			try {
				// The JSON is built before the stream is opened, so a failure here leaves the
				// target untouched.
				String text = SettingsBackup.createBackup(settings).toString(2);
				try (OutputStream out = settings.getContentResolver().openOutputStream(fileUri)) {
					// A null stream becomes an IOException, so it reaches the same failure message
					// as any write error.
					if (out == null) {
						throw new IOException("no stream");
					}
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
				settings.runOnUiThread(new DispatchRunnable(settings, "Резервная копия сохранена", 18));
			} catch (Exception ex) {
				Log.w(TAG, "Cannot write the backup", ex);
				settings.runOnUiThread(new DispatchRunnable(settings,
						"Не удалось сохранить резервную копию", 18));
			}
		} else {
			try {
				try (InputStream in = settings.getContentResolver().openInputStream(fileUri)) {
					if (in == null) {
						throw new IOException("no stream");
					}
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					int read;
					while ((read = in.read(chunk)) != -1) {
						buffer.write(chunk, 0, read);
						// Input is capped at 4 << 20 = 4,194,304 bytes, and the cap is checked
						// after each chunk is added.
						if (buffer.size() > (4 << 20)) {
							throw new IOException("too large");
						}
					}
					SettingsBackup.restoreBackup(settings, buffer.toString("UTF-8"));
				}
			} catch (Exception ex) {
				Log.w(TAG, "Cannot read the backup", ex);
				String message = "Не удалось прочитать файл";
				// A version rejection from restoreBackup carries "newer" in its message; any other
				// JSONException, including a parse error, gets the not-a-backup message.
				if (ex instanceof JSONException) {
					message = String.valueOf(ex.getMessage()).contains("newer")
							? "Копия сделана более новой версией GeeLauncher"
							: "Это не резервная копия GeeLauncher";
				}
				settings.runOnUiThread(new DispatchRunnable(settings, message, 18));
				// Returning here means the SettingsActionRunnable below is posted only after a
				// successful restore.
				return;
			}
			settings.runOnUiThread(new SettingsActionRunnable(settings, 17));
		}
	}

	private static final String TAG = "GeeClimate";
}
