package dev.galvimex.slate.core.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Boxes that HUD elements should keep out of: owners declare their boxes
 * here each frame, and {@link #clearY} moves an element vertically until it
 * no longer overlaps any box drawn recently.
 */
public final class HudKeepOut {
    /** Entries unseen this long belong to a frame that isn't drawing anymore. */
    private static final long HOLD_NS = 250_000_000L;

    // Insertion-ordered; keyed by owner.
    private static final Map<String, float[]> BOXES = new LinkedHashMap<>();
    /**
     * Last-seen time per owner; a box stays in BOXES after its owner stops drawing but is skipped
     * once older than HOLD_NS.
     */
    private static final Map<String, Long> DRAWN = new LinkedHashMap<>();

    private HudKeepOut() {}

    /**
     * Starts {@code owner}'s box for this frame, replacing whatever box it
     * had before.
     */
    public static void begin(String owner, float x0, float y0, float x1, float y1) {
        // Corners are normalised so callers may pass them in any order; b is always {minX, minY,
        // maxX, maxY}.
        BOXES.put(owner, new float[] {Math.min(x0, x1), Math.min(y0, y1),
                Math.max(x0, x1), Math.max(y0, y1)});
        DRAWN.put(owner, System.nanoTime());
    }

    /**
     * Grows this frame's box for an owner that paints in pieces, starting one
     * if it has none. Also refreshes the seen time.
     */
    public static void add(String owner, float x0, float y0, float x1, float y1) {
        float[] b = BOXES.get(owner);
        if (b == null) {
            begin(owner, x0, y0, x1, y1);
            return;
        }
        // Growing only ever widens the box; it never shrinks until the owner calls begin again.
        b[0] = Math.min(b[0], Math.min(x0, x1));
        b[1] = Math.min(b[1], Math.min(y0, y1));
        b[2] = Math.max(b[2], Math.max(x0, x1));
        b[3] = Math.max(b[3], Math.max(y0, y1));
        DRAWN.put(owner, System.nanoTime());
    }

    /**
     * The y at which a {@code w}×{@code h} element at ({@code x}, {@code y})
     * stays {@code gap} clear of every recently drawn box. Elements in the
     * upper half move down, the rest move up; the result stays on screen.
     */
    public static float clearY(float x, float y, float w, float h,
            float screenH, float gap) {
        if (BOXES.isEmpty()) {
            return y;
        }
        long now = System.nanoTime();
        // Direction is fixed once from the element's centre, so an element never flips between
        // moving up and down.
        boolean down = y + h / 2f < screenH / 2f;
        float top = y;
        // Two passes: moving past one box can push the element into a box already checked earlier
        // in the order.
        for (int pass = 0; pass < 2; pass++) {
            for (var e : BOXES.entrySet()) {
                Long at = DRAWN.get(e.getKey());
                if (at == null || now - at > HOLD_NS) {
                    continue;
                }
                float[] b = e.getValue();
                // Horizontal overlap is strict, but vertically the box is padded by gap on both
                // sides.
                if (x + w <= b[0] || x >= b[2]
                        || top + h <= b[1] - gap || top >= b[3] + gap) {
                    continue;
                }
                top = down ? b[3] + gap : b[1] - gap - h;
            }
        }
        // Clamped to [0, screenH - h], so the result may still overlap a box when there is no
        // room; an element taller than the screen ends at 0.
        return Math.max(0f, Math.min(top, screenH - h));
    }
}
