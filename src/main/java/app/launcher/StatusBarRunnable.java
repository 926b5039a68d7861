/*
 * Runs a status bar action chosen by mode. Mode 0 calls ClimatePanel.openStockClimate, mode 1
 * toggles the app switcher between show and dismiss, and any other value hides the shade and fades
 * out a visible switcher.
 */
package app.launcher;

import com.renverix.atlaslauncher.GeeStatusBar;

public final class StatusBarRunnable implements Runnable {
	public final GeeStatusBar statusBar;
	public final int mode;

	public StatusBarRunnable(GeeStatusBar bar, int mode) {
		this.mode = mode;
		statusBar = bar;
	}

	@Override
	public void run() {
		GeeStatusBar bar = statusBar;
		switch (mode) {
		case 0:
			ClimatePanel.openStockClimate(bar);
			break;
		case 1:
			OpenAppsPanel switcher = bar.switcherPanel;
			if (switcher.visible) {
				switcher.dismiss();
			} else {
				switcher.show();
			}
			break;
		default:
			bar.shadePanel.hide();
			OpenAppsPanel panel = bar.switcherPanel;
			if (panel.visible) {
				panel.fadeOut();
			}
		}
	}
}
