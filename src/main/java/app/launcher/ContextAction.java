/*
 * Runs one of two actions chosen by mode: 0 calls GeeStatusBar.sync with the stored context, and
 * any other value shows a long toast telling the user to allow debugging.
 */
package app.launcher;

import android.content.Context;
import android.widget.Toast;

import com.renverix.atlaslauncher.GeeStatusBar;

public final class ContextAction implements Runnable {
	public final int mode;
	public final Context context;

	public ContextAction(Context context, int mode) {
		this.mode = mode;
		this.context = context;
	}

	@Override
	public void run() {
		Context c = context;
		switch (mode) {
		case 0:
			GeeStatusBar.sync(c);
			break;
		default:
			Toast.makeText(c,
					"Отметьте «Всегда» и разрешите отладку: так GeeLauncher сам запускает Shizuku",
					Toast.LENGTH_LONG).show();
		}
	}
}
