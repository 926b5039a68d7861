/*
 * Passes each checked-state change of a compound button to a Consumer as a boxed Boolean.
 */
package app.launcher;

import android.widget.CompoundButton;

import java.util.function.Consumer;

public final class CheckedCallbackListener implements CompoundButton.OnCheckedChangeListener {
    public final Consumer listener;

    public CheckedCallbackListener(Consumer listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.listener.accept(isChecked);
    }
}
