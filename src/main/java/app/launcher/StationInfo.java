package app.launcher;

/** A radio station: its key and its display name. */
public final class StationInfo {
    /**
     * key is what the favourites list stores and what sorting matches on.
     */
    public final String key;
    public final String name;

    public StationInfo(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
