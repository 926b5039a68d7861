/*
 * Click listener bound to one image key: with action 0 it removes that key from the stored
 * slideshow list, saves the list and refreshes the images; any other action applies the key as
 * wallpaper.
 */
package app.launcher;

import android.view.View;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.SettingsActivity;

import java.util.ArrayList;

// an image tap → remove it from the slideshow images, or set it as wallpaper
public final class SettingsClickListener implements View.OnClickListener {

    public final SettingsActivity activity;
    public final String key;
    public final int action;

    public SettingsClickListener(SettingsActivity activity, String key, int action) {
        this.activity = activity;
        this.key = key;
        this.action = action;
    }

    @Override public void onClick(View v) {
        switch (action) {
            case 0 -> {
                ArrayList<String> imgs = HomeActivity.loadSlideshowImages(activity);
                // ArrayList.remove(Object) drops only the first equal entry and changes nothing if
                // the key is absent.
                imgs.remove(key); HomeActivity.saveSlideshowImages(activity, imgs);
                activity.refreshCustomImages(); activity.releaseStaleUriPermissions();
            }
            default -> activity.applyWallpaper(key);
        }
    }
}
