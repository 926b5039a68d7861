/*
 * Receives the children of a media browser subscription for a MediaPanel. Kind 0 stores them as
 * the panel's browsable item list; any other kind rebuilds the panel's cover URI map from them.
 */
package app.launcher;

import android.media.browse.MediaBrowser;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Receives media browser children: the browsable item list or the cover URIs of items. */
public final class ChildrenCallback extends MediaBrowser.SubscriptionCallback {
    public final int kind;
    public final MediaConnectionCallback owner;

    public ChildrenCallback(MediaConnectionCallback outer, int mode) {
        kind = mode;
        owner = outer;
    }

    @Override
    public final void onChildrenLoaded(String parentId, List children) {
        switch (kind) {
            case 0:
                MediaPanel panel = owner.owner;
                panel.browserItems = new ArrayList(children);
                // The queue is rebuilt only for one fixed source package.
                if ("com.badmanners.murglar2".equals(panel.sourcePackage)) panel.rebuildQueue();
                break;
            default:
                MediaPanel svc = owner.owner;
                // Cleared first so covers of items no longer listed don't survive. Items without
                // an icon URI or a parsable owner id are skipped, and a later item with the same
                // key overwrites an earlier one.
                svc.artUris.clear();
                for (MediaBrowser.MediaItem item : (List<MediaBrowser.MediaItem>) children) {
                    Uri uri = item.getDescription().getIconUri();
                    String key = MediaPanel.parseOwnerId(item.getMediaId());
                    if (uri != null && key != null) svc.artUris.put(key, uri);
                }
                break;
        }
    }
}
