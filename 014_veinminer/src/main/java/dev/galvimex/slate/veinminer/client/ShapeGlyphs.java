package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.veinminer.VeinShape;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Primitive icons for the vein shapes, kept as rectangle lists indexed by shape ordinal so the
 * glyphs take whatever colour they are drawn with.
 */
final class ShapeGlyphs {

    private ShapeGlyphs() {}

    /**
     * Every glyph fits a 12x12 box starting at its top-left corner.
     */
    static final int SIZE = 12;

    /**
     * Rows must follow VeinShape's declaration order; each rectangle is {x, y, width, height}.
     */
    private static final int[][][] RECTS = {
        {{4, 0, 3, 3}, {2, 3, 5, 2}, {4, 5, 3, 2}, {7, 5, 3, 3}, {0, 7, 3, 3}, {3, 7, 4, 2}, {7, 9, 3, 3}},
        {{3, 0, 6, 1}, {3, 11, 6, 1}, {3, 0, 1, 12}, {8, 0, 1, 12}, {5, 3, 2, 6}},
        {{0, 0, 12, 1}, {0, 11, 12, 1}, {0, 0, 1, 12}, {11, 0, 1, 12}, {4, 4, 4, 4}, {2, 2, 1, 1}, {9, 2, 1, 1}, {2, 9, 1, 1}, {9, 9, 1, 1}},
        {{0, 8, 12, 4}, {4, 4, 8, 4}, {8, 0, 4, 4}},
        {{0, 0, 3, 3}, {4, 0, 4, 3}, {9, 0, 3, 3}, {0, 4, 3, 4}, {4, 4, 4, 4}, {9, 4, 3, 4}, {0, 9, 3, 3}, {4, 9, 4, 3}, {9, 9, 3, 3}},
        {{3, 0, 6, 3}, {3, 4, 6, 4}, {3, 9, 6, 3}},
    };

    /** Draws the shape glyph with its top-left corner at `x,y`. */
    static void draw(GuiGraphics g, VeinShape shape, int x, int y, int argb) {
        // A VeinShape constant without a matching row here throws ArrayIndexOutOfBoundsException.
        for (int[] r : RECTS[shape.ordinal()]) {
            SlateDraw.rect(g, x + r[0], y + r[1], r[2], r[3], argb);
        }
    }
}
