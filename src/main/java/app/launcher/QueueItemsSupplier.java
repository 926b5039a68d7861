/*
 * Builds a new StationInfo list from the owner's radio controller queue on every call to get. It
 * returns an empty list when there is no controller or no queue.
 */
package app.launcher;

import android.media.session.MediaSession;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Reads the current radio controller's queue, returning a StationInfo list.
 */
public final class QueueItemsSupplier implements Supplier<Object> {

    public final MediaPanel owner;

    public QueueItemsSupplier(MediaPanel owner) {
        this.owner = owner;
    }

    @Override
    public final Object get() {
        ArrayList<StationInfo> r = new ArrayList<>();
        List<MediaSession.QueueItem> q =
                owner.radioController == null
                        ? null : owner.radioController.getQueue();
        if (q != null) {
            for (MediaSession.QueueItem it : q) {
                CharSequence t = it.getDescription().getTitle();
                Uri iconUri = it.getDescription().getIconUri();
                // Items without a title are skipped. A missing icon URI still keeps the item, with
                // a null icon string.
                if (t != null) {
                    r.add(new StationInfo(
                            t.toString(),
                            iconUri == null ? null : iconUri.toString()));
                }
            }
        }
        return r;
    }
}
