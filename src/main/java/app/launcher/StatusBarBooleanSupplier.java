/*
 * Reports whether the shade panel or the app switcher was open, reading that before it hides the
 * shade and dismisses the switcher.
 */
package app.launcher;

import com.renverix.atlaslauncher.GeeStatusBar;

import java.util.function.BooleanSupplier;

public final class StatusBarBooleanSupplier implements BooleanSupplier {
	public final GeeStatusBar statusBar;

	public StatusBarBooleanSupplier(GeeStatusBar statusBar) {
		this.statusBar = statusBar;
	}

	@Override
	public boolean getAsBoolean() {
		GeeStatusBar bar = statusBar;
		ShadePanel quick = bar.shadePanel;
		boolean wasOpen = quick.shown || bar.switcherPanel.visible;
		quick.hide();
		bar.switcherPanel.dismiss();
		return wasOpen;
	}
}
