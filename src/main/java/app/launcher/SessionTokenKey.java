/*
 * Wraps a MediaController's session token so that controllers for the same session are equal and
 * hash alike, for use as map or set keys.
 */
package app.launcher;

import android.media.session.MediaController;
import android.media.session.MediaSession;

public final class SessionTokenKey {
    public final MediaSession.Token token;

    public SessionTokenKey(MediaController controller) {
        this.token = controller.getSessionToken();
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof SessionTokenKey) && ((SessionTokenKey) other).token.equals(this.token);
    }

    @Override
    public final int hashCode() {
        return this.token.hashCode();
    }
}
