/*
 * Predicate whose test depends on mode: mode 0 checks a string with HomeActivity.isResourceUri,
 * and every other mode casts the value to a Switch and reports whether it is checked.
 */
package app.launcher;

import android.widget.Switch;

import com.renverix.atlaslauncher.HomeActivity;

import java.util.function.Predicate;

public final class CheckedFilter implements Predicate {
    public final int mode;

    public CheckedFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object value) {
        switch (this.mode) {
            case 0:
                return HomeActivity.isResourceUri((String) value);
            default:
                return ((Switch) value).isChecked();
        }
    }
}
