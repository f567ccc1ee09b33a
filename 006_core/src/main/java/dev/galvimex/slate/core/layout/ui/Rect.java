package dev.galvimex.slate.core.layout.ui;

/**
 * A rectangle in screen pixels: top-left corner, width and height.
 */
public record Rect(int x, int y, int w, int h) {

    public static Rect of(int x, int y, int w, int h) {
        return new Rect(x, y, w, h);
    }

    /** The x just past the right edge. */
    public int right() {
        return x + w;
    }

    /** The y just below the bottom edge. */
    public int bottom() {
        return y + h;
    }

    public int centerX() {
        // Rounds down for odd widths: x 10 and w 5 give 12.
        return x + w / 2;
    }

    public int centerY() {
        return y + h / 2;
    }

    /**
     * Half-open: the right and bottom edges are outside, matching right() and bottom().
     */
    public boolean contains(double px, double py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** This rectangle shrunk by {@code dx} on the left and right and {@code dy} on the top and bottom (never below empty). */
    public Rect inset(int dx, int dy) {
        // A negative dx or dy grows the rectangle instead.
        return new Rect(x + dx, y + dy, Math.max(0, w - 2 * dx), Math.max(0, h - 2 * dy));
    }

    /** This rectangle shrunk by {@code d} on every side (never below empty). */
    public Rect inset(int d) {
        return inset(d, d);
    }
}
