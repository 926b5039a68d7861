/*
 * Opens the status bar's slider popup on click, with the brightness tile for click type 0 and the
 * volume tile for any other type. Clicking the same anchor again closes it through
 * StatusBarController.showPopup.
 */
package app.launcher;

import android.view.View;

/**
 * Click forwarders that open the brightness / volume sliders in the popup.
 */
public final class StatusBarClickListener implements View.OnClickListener {

    public final int clickType;
    public final StatusBarController panel;

    public StatusBarClickListener(StatusBarController panel, int clickType) {
        this.clickType = clickType;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.clickType) {
            case 0:
                panel.showPopup(view, ShadePanel.brightnessTile(this.panel.statusBar));
                return;
            default:
                panel.showPopup(view, ShadePanel.volumeTile(this.panel.statusBar));
                return;
        }
    }
}
