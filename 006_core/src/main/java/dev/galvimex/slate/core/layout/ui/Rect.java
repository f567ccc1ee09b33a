package dev.galvimex.slate.core.layout.ui;

/**
 * A rectangle in screen pixels: top-left corner, width and height.
 */
public record Rect(int x, int y, int w, int h) {

    public static Rect of(int x, int y, int w, int h) {
        return new Rect(x, y, w, h);
    }
}
