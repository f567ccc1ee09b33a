package dev.galvimex.slate.core.layout.ui;

import net.minecraft.class_339;

/**
 * Stacks widgets in a column or a row, no overlap. {@link #place} puts a
 * widget at the next free spot and advances past it; {@link #maxX}/{@link #maxY}
 * report how much room the stack used, so the caller can size the panel to its
 * contents.
 */
public final class Flow {
    private final boolean vertical;
    private final int gap;

    private int x;
    private int y;
    private int maxX;
    private int maxY;

    /**
     * maxX and maxY start at the origin, so an empty flow reports zero extent rather than a
     * negative one.
     */
    private Flow(int x, int y, int gap, boolean vertical) {
        this.x = x;
        this.y = y;
        this.gap = gap;
        this.vertical = vertical;
        this.maxX = x;
        this.maxY = y;
    }

    public static Flow column(int x, int y, int gap) {
        return new Flow(x, y, gap, true);
    }

    public static Flow row(int x, int y, int gap) {
        return new Flow(x, y, gap, false);
    }

    /** Place {@code w} at the cursor, then advance past it. Returns {@code w}. */
    public <T extends class_339> T place(T w) {
        w.method_46421(x);
        w.method_46419(y);
        // Position is set before advancing so the widget sits at the old cursor, not the next one.
        advance(w.method_25368(), w.method_25364());
        return w;
    }

    /** Skip an empty run of {@code px} pixels along the flow axis. */
    public Flow skip(int px) {
        // Skip adds no gap and does not grow maxX/maxY, so trailing skipped space is not counted
        // in the used size.
        if (vertical) {
            y += px;
        } else {
            x += px;
        }
        return this;
    }

    private void advance(int w, int h) {
        // Extents are taken before the cursor moves; the gap after the last widget is never
        // counted. In a column at y=10 with heights 20 and 20 and gap 4, maxY is 54 while y is 58.
        maxX = Math.max(maxX, x + w);
        maxY = Math.max(maxY, y + h);
        if (vertical) {
            y += h + gap;
        } else {
            x += w + gap;
        }
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    /** Rightmost extent reached so far, including the last widget's width. */
    public int maxX() {
        return maxX;
    }

    /** Bottom-most extent reached so far, including the last widget's height. */
    public int maxY() {
        return maxY;
    }
}
