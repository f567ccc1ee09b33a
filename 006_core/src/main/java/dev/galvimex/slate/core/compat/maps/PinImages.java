package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.theme.Colors;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.jetbrains.annotations.Nullable;

/**
 * The little pictures a place is drawn with on a map.
 *
 * These are textures made in code, pixel by pixel: a rounded plate with a tail,
 * wearing the glyph of what it is, in the colour of the place.
 *
 * Pictures are made once per glyph, colour and lit state, and kept until cleared.
 */
public final class PinImages {
    /** Width of the plate in points. */
    public static final int PLATE = 14;
    public static final int WIDTH = PLATE;
    public static final int HEIGHT = 17;
    /** Each point is this many texels square. */
    public static final int TEXELS = 2;
    /**
     * The texture is 28 by 34 texels, each point drawn as a 2 by 2 block.
     */
    public static final int TEXTURE_WIDTH = WIDTH * TEXELS;
    public static final int TEXTURE_HEIGHT = HEIGHT * TEXELS;

    private static final int RIM = 0xFF101012;
    private static final int RIM_LIT = 0xFFFFFFFF;

    /** Pictures for places, keyed by glyph, colour and whether it is lit. */
    private static final Map<Long, class_2960> MADE = new HashMap<>();
    private static int made;
    private static int generation;

    /** The glyphs the pictures wear are read out of Slate's icon atlas. */
    private static @Nullable class_1011 glyphs;
    private static boolean glyphsTried;

    /** Bumped whenever the whole batch is thrown away. */
    static int generation() {
        return generation;
    }

    /** The picture a place of this glyph and colour is drawn with. Made once, kept after. */
    public static class_2960 of(Icon icon, int rgb, boolean lit) {
        // The key packs colour into bits 0 to 23, lit into bit 24, and the icon's ordinal from bit
        // 25 up, so no two of glyph, colour and lit state share a key; the top byte of rgb is
        // dropped, so colours differing only in alpha share one picture.
        long key = ((long) icon.ordinal() << 25) | ((lit ? 1L : 0L) << 24) | (rgb & 0xFFFFFF);
        class_2960 id = MADE.get(key);
        if (id != null) {
            return id;
        }

        // The image is filled in whole by shape before the glyph goes on, so no texel is left as
        // it came.
        class_1011 image = new class_1011(TEXTURE_WIDTH, TEXTURE_HEIGHT, true);
        // A lit picture is a slightly brighter fill and a white rim instead of a near-black one.
        int fillRgb = lit ? Colors.brighten(rgb, 0.12F) : rgb;
        int fill = fillRgb & 0xFFFFFF | 0xFF000000;
        shape(image, lit ? RIM_LIT : RIM, fill);
        glyph(image, icon, fill);

        // Ids come from a counter that clear never resets, so a name is never registered twice,
        // even after the batch is thrown away.
        id = Slate.id("maps/pin/" + made++);
        class_310.method_1551().method_1531().method_4616(id, new class_1043(image));
        MADE.put(key, id);
        return id;
    }

    /** Classifies one point of the plate: 0 nothing, 1 the rim, 2 the fill. */
    static int unit(int column, int row) {
        // With corner 2, the inner square of 12 loses 2, then 1 point at each end of its top and
        // bottom rows, and the outer square of 14 loses 3, 2 and 1.
        int rowsOfCorner = (PLATE - 2) / 4; // 3 on a plate of 14
        int corner = (rowsOfCorner - 1) / 1;
        // Rows 0 to 12 are the rounded head; rows 13 to 16 are the tail, and HEIGHT 17 must stay
        // PLATE plus 3 for this split to hold.
        if (row < PLATE - 1) {
            // Whatever is not inside the stepped square inset one point is the rim.
            if (stepped(column - 1, row - 1, PLATE - 2, corner)) {
                return 2;
            }
            // The rim is the outer square with corners cut one step deeper than the inner one, so
            // it stays a point wide around the curve as well.
            return stepped(column, row, PLATE, corner + 1) ? 1 : 0;
        }
        // The tail narrows by a point on each side every row.
        int inset = 3 + (row - (PLATE - 1));
        if (column < inset || column >= PLATE - inset) {
            return 0;
        }
        boolean sides = column == inset || column == PLATE - inset - 1;
        if (row == PLATE - 1) {
            // On the join row only the middle is filled; the rest is rim.
            if (column < inset + 2 || column >= PLATE - inset - 2) {
                return 1;
            }
            return 2;
        }
        // The last row is all rim.
        return sides || row == HEIGHT - 1 ? 1 : 2;
    }

    /**
     * A square with its corners cut away in steps of one point per row.
     */
    private static boolean stepped(int column, int row, int size, int corner) {
        // Points outside the square are never inside it, so negative points from the inset call
        // fall to the rim test.
        if (column < 0 || row < 0 || column >= size || row >= size) {
            return false;
        }
        // With size 12 and corner 2, row 0 keeps columns 2 to 9, row 1 keeps 1 to 10, and rows 2
        // to 9 are whole.
        int end = size - corner;
        int inset = 0;
        if (row < corner) {
            inset = corner - row;
        } else if (row >= end) {
            inset = corner - (size - 1 - row);
        }
        return column >= inset && column < size - inset;
    }

    private static void shape(class_1011 image, int rim, int fill) {
        int rimRgba = rgba(rim);
        int fillRgba = rgba(fill);
        for (int y = 0; y < TEXTURE_HEIGHT; y++) {
            for (int x = 0; x < TEXTURE_WIDTH; x++) {
                // Every texel in one 2 by 2 block gets the same class, giving hard pixel-art
                // edges; 0 leaves the texel fully transparent.
                int unit = unit(x / TEXELS, y / TEXELS);
                image.method_4305(x, y, unit == 2 ? fillRgba : unit == 1 ? rimRgba : 0);
            }
        }
    }

    /** Placed in the head, read out of the atlas, and tinted to read on the colour the head wears. */
    private static void glyph(class_1011 image, Icon icon, int fill) {
        class_1011 atlas = glyphs();
        if (atlas == null) {
            return;
        }
        // A 16 texel glyph at 6,6 sits over texels 6 to 21, within the 24 texel inner head that
        // starts at texel 2.
        int glyph = 16;
        int left = 6;
        int top = 6;
        int tint = Colors.readableOn(fill);
        for (int y = 0; y < glyph; y++) {
            for (int x = 0; x < glyph; x++) {
                int sx = icon.u() + x;
                int sy = icon.v() + y;
                // Texels past the atlas edge are skipped rather than read, so an icon near the
                // edge is drawn cut off.
                if (sx >= atlas.method_4307() || sy >= atlas.method_4323()) {
                    continue;
                }
                int px = atlas.method_4315(sx, sy);
                int a = px >>> 24;
                // Only the atlas alpha is used; the glyph's own colour is replaced by a tint
                // chosen to read on the fill.
                if (a == 0) {
                    continue;
                }
                int under = image.method_4315(left + x, top + y);
                image.method_4305(left + x, top + y, blend(under, rgba(Colors.withAlpha(tint, a))));
            }
        }
    }

    private static @Nullable class_1011 glyphs() {
        // One failed load is not tried again until clear resets the flag.
        if (glyphs != null || glyphsTried) {
            return glyphs;
        }
        glyphsTried = true;
        try {
            class_3298 resource = class_310.method_1551().method_1478().getResourceOrThrow(Icons.ATLAS);
            // The stream is closed once the image is read; the image itself is kept and closed in
            // clear.
            try (InputStream in = resource.method_14482()) {
                glyphs = class_1011.method_4309(in);
            }
        } catch (Exception e) {
            Slate.LOGGER.warn("[Slate] the glyphs could not be read for the pins on the maps: {}", e.toString());
        }
        return glyphs;
    }

    /** Forget every picture and the glyph atlas. */
    static void clear() {
        class_1060 textures = class_310.method_1551().method_1531();
        for (class_2960 id : MADE.values()) {
            textures.method_4615(id);
        }
        MADE.clear();
        // Holders of old ids can compare generation to tell that their pictures were released.
        generation++;
        if (glyphs != null) {
            glyphs.close();
            glyphs = null;
        }
        glyphsTried = false;
    }

    /** Colours go in as ARGB, but NativeImage holds ABGR and writes it raw. */
    private static int rgba(int argb) {
        // Swaps the red and blue bytes and leaves alpha and green in place: 0xFF112233 becomes
        // 0xFF332211.
        return argb & 0xFF00FF00 | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
    }

    private static int blend(int below, int above) {
        int a = above >>> 24;
        // Full and zero alpha return one side unchanged, skipping the rounding of the mix.
        if (a >= 255) {
            return above;
        }
        if (a == 0) {
            return below;
        }
        // Above and below are in the image's own byte order here.
        int r = ((above & 0xFF) * a + (below & 0xFF) * (255 - a)) / 255;
        int g = ((above >> 8 & 0xFF) * a + (below >> 8 & 0xFF) * (255 - a)) / 255;
        int b = ((above >> 16 & 0xFF) * a + (below >> 16 & 0xFF) * (255 - a)) / 255;
        int ba = below >>> 24;
        // Alpha is source-over: 128 over 128 gives 128 plus 128 times 127 over 255, which is 191.
        int aa = a + ba * (255 - a) / 255;
        return aa << 24 | b << 16 | g << 8 | r;
    }

    private PinImages() {
    }
}
