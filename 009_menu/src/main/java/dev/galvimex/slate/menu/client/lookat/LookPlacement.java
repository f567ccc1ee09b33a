package dev.galvimex.slate.menu.client.lookat;

import net.minecraft.class_3532;

/** Choosing where the panel sits around the centre of the screen. */
final class LookPlacement {
    static final int NONE = -1;
    static final int RIGHT = 0;
    static final int LEFT = 1;
    static final int BELOW = 2;
    static final int ABOVE = 3;

    /** Pixels between the centre of the screen and the card on the right, left and above. */
    private static final int CROSS = 12;

    /** Pixels the card starts below the centre when placed below. */
    private static final int UNDER = 22;

    /** Breathing room between the card and the mob it points at. */
    private static final int GAP = 4;

    /** Margin from the window edge of the whole screen. */
    private static final int MARGIN = 4;

    /** Room kept free at the bottom when placed below. */
    private static final int FOOT = 64;

    /** Cost factor for the second side of a pair. */
    private static final float SECOND = 1.05f;

    /** Cost factor for the side used last time. */
    private static final float STAY = 0.7f;

    static int x;
    static int y;

    private static boolean head;
    private static float headX0, headY0, headX1, headY1;
    private static int px, py;

    private LookPlacement() {}

    /** No head box to avoid. */
    static void noHead() {
        head = false;
    }

    /** Screen box of the mob, which the card keeps off. */
    static void head(float x0, float y0, float x1, float y1) {
        head = true;
        headX0 = x0;
        headY0 = y0;
        headX1 = x1;
        headY1 = y1;
    }

    /** A horizontal placement first, then a vertical one. */
    static int solve(int sw, int sh, int w, int h, int last) {
        // Horizontal placements are tried first; a vertical one is used only when neither side
        // fits.
        int side = pair(RIGHT, LEFT, sw, sh, w, h, last, head);
        if (side == NONE) side = pair(BELOW, ABOVE, sw, sh, w, h, last, head);
        // Nothing fits clear of the head: place it even if it covers the head.
        if (side == NONE && head) {
            side = pair(RIGHT, LEFT, sw, sh, w, h, last, false);
            return side != NONE ? side : pair(BELOW, ABOVE, sw, sh, w, h, last, false);
        }
        return side;
    }

    /** The better of two placements, compared on their distance from the centre. */
    private static int pair(int first, int second, int sw, int sh, int w, int h, int last, boolean avoid) {
        int best = NONE;
        float least = Float.MAX_VALUE;
        // Relies on RIGHT, LEFT and BELOW, ABOVE being consecutive values with first below second.
        for (int side = first; side <= second; side++) {
            if (!place(side, sw, sh, w, h, avoid)) continue;
            // The distance from the centre to the near edge of the card is larger when it was
            // moved off the head.
            int i = switch (side) {
                case RIGHT -> px - sw / 2;
                case LEFT -> sw / 2 - px - w;
                case BELOW -> py - sh / 2;
                default -> sh / 2 - py - h;
            };
            // Last time's side costs 0.7 times as much, so the card only switches when the other
            // side is clearly closer; the second side costs 5 % more, so a tie goes to the first.
            float cost = i * (side == second ? SECOND : 1f) * (side == last ? STAY : 1f);
            if (cost < least) {
                least = cost;
                best = side;
                // x and y hold only the winner, since px and py are overwritten on each try.
                x = px;
                y = py;
            }
        }
        return best;
    }

    private static boolean place(int side, int sw, int sh, int w, int h, boolean avoid) {
        int cx = sw / 2;
        int cy = sh / 2;
        switch (side) {
            case RIGHT -> {
                px = cx + CROSS;
                py = cy - h / 2;
                // Only pushed outward past the head box; the other axis stays centred.
                if (avoid && onHead(w, h)) px = class_3532.method_15386(headX1) + GAP;
            }
            case LEFT -> {
                px = cx - CROSS - w;
                py = cy - h / 2;
                if (avoid && onHead(w, h)) px = class_3532.method_15375(headX0) - GAP - w;
            }
            case BELOW -> {
                px = cx - w / 2;
                py = cy + UNDER;
                if (avoid && onHead(w, h)) py = class_3532.method_15386(headY1) + GAP;
            }
            default -> {
                px = cx - w / 2;
                py = cy - CROSS - h;
                if (avoid && onHead(w, h)) py = class_3532.method_15375(headY0) - GAP - h;
            }
        }

        return px >= MARGIN
                && px + w <= sw - MARGIN
                && py >= MARGIN
                && py + h <= sh - (side == BELOW ? FOOT : MARGIN);
    }

    private static boolean onHead(int w, int h) {
        // The head box is grown by GAP on every side, so a card merely touching it still counts as
        // on it.
        return px < headX1 + GAP && px + w > headX0 - GAP
                && py < headY1 + GAP && py + h > headY0 - GAP;
    }
}
