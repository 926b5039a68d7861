/*
 * Handles calls on a dynamic proxy by showing a short toast that the hotspot could not be turned
 * on whenever onTetheringFailed is invoked. Every call returns null.
 */
package app.launcher;

import android.content.Context;
import android.widget.Toast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class TetheringHandler implements InvocationHandler {
	public final Context context;

	public TetheringHandler(Context context) {
		this.context = context;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if ("onTetheringFailed".equals(method.getName())) {
			Context c = context;
			Toast.makeText(c, "Не удалось включить точку доступа", Toast.LENGTH_SHORT).show();
		}
		return null;
	}
}
