/*
 * Re-runs AllAppsActivity.applyFilter on every edit of the search text. onTextChanged is the only
 * callback that does any work, so each change triggers exactly one filter pass.
 */
package app.launcher;

import android.text.Editable;
import android.text.TextWatcher;

import com.renverix.atlaslauncher.AllAppsActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final AllAppsActivity activity;

    public SearchTextWatcher(AllAppsActivity allAppsActivity) {
        this.activity = allAppsActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        this.activity.applyFilter();
    }
}
