package dev.galvimex.slate.menu.client.infohud;

/** Finds a free spot for the info block near its corner, clear of the given rectangles. */
final class HudPlacement {

    private HudPlacement() {}

    /* A vertical move away from home costs this much more than a sideways one. */
    private static final float VERTICAL_WEIGHT = 1.25f;
    /* Cost discount for a spot within two pixels of the last one, so the block stays put. */
    private static final float STAY_BONUS = 0.75f;

    /** Writes the position of a {@code w}x{@code h} block in {@code corner} into {@code out}
     * ({@code out[0]} x, {@code out[1]} y), avoiding {@code taken}. Returns false when no free
     * spot was found; {@code out} then holds the home spot, clamped to the screen. */
    static boolean solve(InfoHudConfig.Corner corner, int w, int h, int sw, int sh, Rects taken,
                         int lastX, int lastY, int[] out) {

        // The home spot sits MARGIN inside the chosen corner.
        int homeX = corner.right ? sw - MARGIN - w : MARGIN;
        int homeY = corner.bottom ? sh - MARGIN - h : MARGIN;
        int bestX = homeX;
        int bestY = homeY;
        float best = Float.MAX_VALUE;

        /* Candidates on each axis: the home spot, or flush against a taken rectangle. */
        for (int candidateX = -1; candidateX < taken.n; candidateX++) {

            int x = candidateX < 0 ? homeX
                : corner.right ? taken.x0(candidateX) - GAP - w : taken.x1(candidateX) + GAP;
            if (x < MARGIN || x + w > sw - MARGIN) continue;
            // Measured at the block's midpoint so that it stays on its own half of the screen.
            if (corner.right ? x + w / 2 < sw / 2 : x + w / 2 > sw / 2) continue; // never across the centre

            for (int candidateY = -1; candidateY < taken.n; candidateY++) {

                int y = candidateY < 0 ? homeY
                    : corner.bottom ? taken.y0(candidateY) - GAP - h : taken.y1(candidateY) + GAP;
                if (y < MARGIN || y + h > sh - MARGIN) continue;

                /* Keep a pixel clear all around the block. */
                if (taken.hits(x - 1, y - 1, w + 2, h + 2)) continue;

                float cost = Math.abs(x - homeX) + Math.abs(y - homeY) * VERTICAL_WEIGHT;
                // A spot within two pixels of the last pick costs less, so near-ties keep the
                // block still; a negative lastX means no previous spot.
                if (lastX >= 0 && Math.abs(x - lastX) <= 2 && Math.abs(y - lastY) <= 2) cost *= STAY_BONUS;
                if (cost < best) { best = cost; bestX = x; bestY = y; }
            }
        }

        // The clamp keeps a block larger than the screen at 0 rather than negative.
        out[0] = Math.max(0, Math.min(Math.max(0, sw - w), bestX));
        out[1] = Math.max(0, Math.min(Math.max(0, sh - h), bestY));
        return best < Float.MAX_VALUE;
    }

    static final int MARGIN = 6;
    static final int GAP = 4;
}
