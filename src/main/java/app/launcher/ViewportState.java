package app.launcher;

/**
 * Прямоугольник {@code x/y/width/height} с неизменным {@code index}; {@code scroll} и
 * {@code offset} задаются позже.
 */
public final class ViewportState {
    public int scroll;
    public int offset;
    public final int index;
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Parameters map by position: r to index, g to x, b to y, a to width, row to height.
     */
    public ViewportState(int r, int g, int b, int a, int row) {
        this.index = r;
        this.x = g;
        this.y = b;
        this.width = a;
        this.height = row;
    }
}
