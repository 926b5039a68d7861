package app.launcher;

/** Holds one place's id, label and numeric bounds. */
public final class PlaceConfig {
    public String label;
    /**
     * Until overwritten, the bounds are -100 to 100 and limit is 99. label starts null.
     */
    public double minValue = -100.0;
    public double maxValue = 100.0;
    public int limit = 99;
    public final String id;

    public PlaceConfig(String id) {
        this.id = id;
    }
}
