package app.launcher;

/** A radio station: its key, which is also its title, and the URI of its cover image. */
public final class StationInfo {
    /**
     * key is what the favourites list stores and what sorting matches on.
     */
    public final String key;
    public final String iconUri;

    public StationInfo(String key, String iconUri) {
        this.key = key;
        this.iconUri = iconUri;
    }
}
