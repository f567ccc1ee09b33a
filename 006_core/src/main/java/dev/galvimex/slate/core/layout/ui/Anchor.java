package dev.galvimex.slate.core.layout.ui;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Where on the screen a placement is measured from. {@link #fx}/{@link #fy} are the anchor's
 * fractions of the screen (0 = left/top, 0.5 = centre, 1 = right/bottom).
 *
 * <p>An offset is measured inward from the anchored edge, or rightward/downward from the centre,
 * so a box at offset (4, 4) from {@link #BOTTOM_RIGHT} sits 4 px clear of that corner.
 */
public enum Anchor {
    /**
     * Declared row by row, top to bottom and left to right. nearest indexes values() as row * 3 +
     * col, so this order must stay.
     */
    TOP_LEFT(0f, 0f),
    TOP_CENTER(0.5f, 0f),
    TOP_RIGHT(1f, 0f),
    CENTER_LEFT(0f, 0.5f),
    CENTER(0.5f, 0.5f),
    CENTER_RIGHT(1f, 0.5f),
    BOTTOM_LEFT(0f, 1f),
    BOTTOM_CENTER(0.5f, 1f),
    BOTTOM_RIGHT(1f, 1f);

    public final float fx;
    public final float fy;

    Anchor(float fx, float fy) {
        this.fx = fx;
        this.fy = fy;
    }

    /** Case-insensitive parse of a stored name; null or unknown gives {@code fallback}. */
    public static Anchor parse(@Nullable String value, Anchor fallback) {
        if (value == null) return fallback;
        try {
            // Locale.ROOT keeps the upper-casing the same under every system locale. Surrounding
            // spaces are ignored.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /** Left edge of a box {@code w} wide at offset {@code x} on a screen {@code sw} wide. */
    public int x(int sw, int x, int w) {
        return along(fx, sw, x, w);
    }

    /** Top edge of a box {@code h} high at offset {@code y} on a screen {@code sh} high. */
    public int y(int sh, int y, int h) {
        return along(fy, sh, y, h);
    }

    /** The offset that puts a box's left edge at {@code left}: the inverse of {@link #x}. */
    public int offsetX(int sw, int left, int w) {
        return offset(fx, sw, left, w);
    }

    /** The offset that puts a box's top edge at {@code top}: the inverse of {@link #y}. */
    public int offsetY(int sh, int top, int h) {
        return offset(fy, sh, top, h);
    }

    /** The anchor of the screen third a box's centre falls in. */
    public static Anchor nearest(int sw, int sh, Rect r) {
        int col = third(r.x() + r.w() / 2, sw);
        int row = third(r.y() + r.h() / 2, sh);
        return values()[row * 3 + col];
    }

    /**
     * A centre off the screen is clamped into the first or last third, and a screen of zero size
     * gives 0. Example: at 150 on a 300 px screen is 150 * 3 / 300 = 1, the middle.
     */
    private static int third(int at, int size) {
        // 0, 1 or 2 for the left/top, middle and right/bottom thirds.
        return size <= 0 ? 0 : Math.max(0, Math.min(2, at * 3 / size));
    }

    private static int along(float f, int size, int offset, int len) {
        // The far edge mirrors the offset; start and centre add it.
        if (f >= 1f) return size - len - offset;
        return Math.round(f * (size - len)) + offset;
    }

    private static int offset(float f, int size, int at, int len) {
        // Solves along for the offset, so offset(f, s, along(f, s, o, w), w) gives back o.
        if (f >= 1f) return size - len - at;
        return at - Math.round(f * (size - len));
    }
}
