package dev.galvimex.slate.menu.client.infohud;

import java.util.Arrays;

/** A reusable list of screen boxes, each from (x0, y0) inclusive to (x1, y1) exclusive, in GUI units. */
final class Rects {
    /** How many boxes are held. */
    int n;
    /**
     * Four ints per box, with room for 16 boxes at first. The array grows by doubling and never
     * shrinks; clear only resets n.
     */
    private int[] box = new int[4 * 16];

    void clear() {
        n = 0;
    }

    void add(int x0, int y0, int x1, int y1) {
        // An empty or inverted box covers nothing, so it is not kept.
        if (x1 <= x0 || y1 <= y0) return;
        if (4 * (n + 1) > box.length) box = Arrays.copyOf(box, box.length * 2);
        int at = 4 * n++;
        box[at] = x0;
        box[at + 1] = y0;
        box[at + 2] = x1;
        box[at + 3] = y1;
    }

    int x0(int i) { return box[4 * i]; }
    int y0(int i) { return box[4 * i + 1]; }
    int x1(int i) { return box[4 * i + 2]; }
    int y1(int i) { return box[4 * i + 3]; }

    /** Whether the {@code w} x {@code h} box at (x, y) overlaps any held box. */
    boolean hits(int x, int y, int w, int h) {
        for (int i = 0; i < n; i++) {
            // Strict comparisons: a box from x 0 to 10 and one starting at x 10 only touch, which
            // is not a hit.
            if (x < x1(i) && x + w > x0(i) && y < y1(i) && y + h > y0(i)) return true;
        }
        return false;
    }
}
