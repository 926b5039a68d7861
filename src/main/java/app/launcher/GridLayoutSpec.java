package app.launcher;

/**
 * Делит видимую область сетки на плитки размером около {@link #TILE_PX}; ширина плитки
 * растягивается так, чтобы колонки заняли всю ширину.
 */
public final class GridLayoutSpec {
    /** Целевой размер плитки в пикселях; число колонок/строк получается из него. */
    private static final int TILE_PX = 96;

    public final int countX;
    public final int countY;
    public final int tileWidth;
    public final int tileHeight;
    public final int totalWidth;
    public final int totalHeight;

    /**
     * @param visibleWidth ширина видимой области
     * @param visibleHeight высота видимой области
     */
    public GridLayoutSpec(int visibleWidth, int visibleHeight) {
        // Division floors, with at least one column and row even when the area is smaller than a
        // tile; e.g. 500 px gives 5 columns.
        this.countX = Math.max(1, visibleWidth / TILE_PX);
        this.countY = Math.max(1, visibleHeight / TILE_PX);
        // Stretches tiles to fill the width: 500/5 = 100 px. A 60 px area gives one 60 px tile.
        this.tileWidth = Math.max(Math.min(visibleWidth, TILE_PX), visibleWidth / this.countX);
        this.totalWidth = this.tileWidth * this.countX;
        // Height is not stretched, so leftover height below the last row stays unused.
        this.tileHeight = Math.min(visibleHeight, TILE_PX);
        this.totalHeight = this.tileHeight * this.countY;
    }

    /** Сколько строк нужно под {@code items} элементов при {@code columns} колонках: от 1 до {@code rows}. */
    public static int tilesFor(int items, int columns, int rows) {
        // E.g. 7 items in 3 columns with 4 rows: ceil(2.33) = 3. Zero items still gives 1.
        return Math.max(1, Math.min(rows, (int) Math.ceil((double) items / columns)));
    }
}
