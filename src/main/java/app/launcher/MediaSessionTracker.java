/*
 * Keeps one PlaybackWatcher for each active media session, keyed by SessionTokenKey, and pauses
 * the playing sessions of other packages on request. updateControllers rebuilds the map from a
 * fresh list of controllers. It reuses the watchers whose keys still match and unregisters the
 * callbacks of the rest. pauseOtherMedia reaches that map only through the static instance, so it
 * does nothing until instance is set. Both state checks accept a null PlaybackState and treat it
 * as not playing.
 */
package app.launcher;

import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The process-wide watcher of active media sessions. Each session gets a PlaybackWatcher, so that
 * when one player starts, the others are paused and only one plays.
 */
public final class MediaSessionTracker {
    /**
     * Read by pauseOtherMedia. While it is null, that method returns at once and pauses nothing.
     */
    public static MediaSessionTracker instance;
    public final HashMap<SessionTokenKey, PlaybackWatcher> watchers = new HashMap<>();

    /** Runs on the main thread with the current list of active sessions. */
    public final void updateControllers(List<MediaController> controllers) {
        // The old map is copied before clearing so that each watcher whose key is still present
        // can be carried over. Whatever is left in the copy after the loop belongs to sessions
        // that are no longer listed.
        HashMap<SessionTokenKey, PlaybackWatcher> old = new HashMap<>(watchers);
        watchers.clear();
        for (MediaController controller : controllers) {
            SessionTokenKey key = new SessionTokenKey(controller);
            // remove is used rather than get, so a reused watcher leaves the copy and the loop
            // below never unregisters it.
            PlaybackWatcher watcher = old.remove(key);
            watchers.put(key, watcher != null ? watcher : new PlaybackWatcher(controller));
        }
        // Sessions that are gone stop reporting.
        for (PlaybackWatcher gone : old.values()) {
            gone.controller.unregisterCallback(gone);
        }
    }

    /**
     * True only for STATE_PLAYING. Buffering and the other busy states count as not playing here,
     * unlike in isPlaybackActive.
     */
    public static boolean isPlaying(PlaybackState state) {
        return state != null && state.getState() == PlaybackState.STATE_PLAYING;
    }

    /** Any state in which a player is busy with playback, as PlaybackState.isActive() counts it. */
    public static boolean isPlaybackActive(PlaybackState state) {
        if (state == null) {
            return false;
        }
        switch (state.getState()) {
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING:
            case PlaybackState.STATE_FAST_FORWARDING:
            case PlaybackState.STATE_REWINDING:
            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackState.STATE_SKIPPING_TO_NEXT:
            case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    /** Pauses every other playing session before keepPackage starts. */
    public static void pauseOtherMedia(String keepPackage) {
        MediaSessionTracker tracker = instance;
        if (tracker == null) {
            return;
        }
        // The loop walks a copy of the values, so a change to watchers made while pause() runs
        // does not disturb it.
        for (PlaybackWatcher watcher : new ArrayList<>(tracker.watchers.values())) {
            MediaController controller = watcher.controller;
            // Sessions of keepPackage are left alone even when playing. A null keepPackage matches
            // no package, so every playing session is paused.
            if (!controller.getPackageName().equals(keepPackage) && isPlaying(controller.getPlaybackState())) {
                controller.getTransportControls().pause();
            }
        }
    }
}
