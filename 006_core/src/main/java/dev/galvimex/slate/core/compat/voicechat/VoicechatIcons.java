package dev.galvimex.slate.core.compat.voicechat;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.mixin.SpriteContentsAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1047;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7764;

import org.jetbrains.annotations.Nullable;

/**
 * Atlas sprites cut into a texture twice their height: the top half holds the near-black
 * glyph pixels turned white, the bottom half everything else. Cached per sprite and made
 * again when the sprite's contents change.
 */
final class VoicechatIcons {

    /** A sprite cut in two and bounded. The id and the texture are absent when it could not be cut. */
    static final class Split {
        final class_7764 source;
        @Nullable final class_2960 id;
        final int width;
        final int height;
        @Nullable private final class_1043 texture;
        private final boolean[] opaque;            // row-major over the sprite's pixels
        private int boxCellW = -1, boxCellH, boxRow;
        private final int[] box = new int[4];

        Split(class_7764 source, @Nullable class_2960 id, int width, int height, @Nullable class_1043 texture,
                boolean[] opaque) {
            this.source = source;
            this.id = id;
            this.width = width;
            this.height = height;
            this.texture = texture;
            this.opaque = opaque;
        }

        /**
         * Smallest rectangle holding all of the opaque pixels of the cells of this size in this
         * row, as {x0, y0, x1, y1}; null when there are none.
         */
        int @Nullable [] box(int cellW, int cellH, int rowY) {
            if (cellW <= 0 || cellH <= 0) return null;
            // The cached box is reused only while the cell size and row are the same as last call;
            // any change measures again.
            if (boxCellW != cellW || boxCellH != cellH || boxRow != rowY) {
                // Starting x0 and y0 at the cell size and x1, y1 at -1 makes an empty row leave x1
                // + 1 at 0, below x0, so it returns null.
                int x0 = cellW, y0 = cellH, x1 = -1, y1 = -1;
                for (int y = rowY; y < Math.min(height, rowY + cellH); y++) {
                    for (int x = 0; x < width; x++) {
                        if (!opaque[y * width + x]) continue;
                        // Every cell in the row folds onto one box: x is taken modulo the cell
                        // width, y is made relative to the row. With cellW 16, pixel x 37 lands at
                        // 5.
                        int cx = x % cellW, cy = y - rowY;
                        x0 = Math.min(x0, cx);
                        x1 = Math.max(x1, cx);
                        y0 = Math.min(y0, cy);
                        y1 = Math.max(y1, cy);
                    }
                }
                boxCellW = cellW;
                boxCellH = cellH;
                boxRow = rowY;
                box[0] = x0;
                box[1] = y0;
                box[2] = x1 + 1;
                box[3] = y1 + 1;
            }
            // The same array is returned on every call and overwritten by the next measurement;
            // callers must not keep or change it.
            return box[2] <= box[0] ? null : box;
        }
    }

    private static final Map<class_2960, Split> SPLIT = new HashMap<>();

    private VoicechatIcons() {}

    static Split of(class_2960 sprite) {
        class_310 mc = class_310.method_1551();
        class_7764 contents = mc.method_52699().method_18667(sprite).method_45851();
        Split known = SPLIT.get(sprite);
        // The cache holds only while the atlas still hands out the same contents object; a reload
        // makes new contents and so a new cut.
        if (known != null && known.source == contents) return known;
        // The old texture is released before its replacement is registered, since both share one
        // id.
        if (known != null && known.id != null) mc.method_1531().method_4615(known.id);
        Split made = split(mc, sprite, contents);
        SPLIT.put(sprite, made);
        return made;
    }

    private static Split split(class_310 mc, class_2960 sprite, class_7764 contents) {
        class_1011 image = ((SpriteContentsAccessor) contents).slate$originalImage();
        int w = contents.method_45807(), h = contents.method_45815();
        // A cut-less Split still records the contents, so the same missing or unreadable sprite is
        // not tried again until the contents change.
        if (class_1047.method_4539().equals(contents.method_45816()) || image == null || w <= 0 || h <= 0
                || image.method_4307() < w || image.method_4323() < h) {
            // Missing sprite or no readable image: nothing to cut.
            return new Split(contents, null, w, h, null, new boolean[0]);
        }
        // Twice the height: rows 0 to h-1 hold the ink, rows h to 2h-1 the rest.
        class_1011 out = new class_1011(w, h * 2, true);
        boolean[] opaque = new boolean[w * h];
        // Near-black pixels go to the top half as white, keeping their alpha;
        // everything else goes to the bottom half unchanged.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = image.method_4315(x, y);
                int a = abgr >>> 24;
                // Pixels with alpha of 16 or less count as neither ink nor opaque; the image is
                // read with red in the low byte, so each channel is masked out in turn.
                boolean ink = a > 16 && (abgr & 0xFF) <= INK && (abgr >> 8 & 0xFF) <= INK && (abgr >> 16 & 0xFF) <= INK;
                opaque[y * w + x] = a > 16;
                out.method_4305(x, y, ink ? (a << 24) | 0xFFFFFF : 0);
                out.method_4305(x, y + h, ink ? 0 : abgr);
            }
        }
        class_1043 texture = new class_1043(out);
        // The id carries the sprite's namespace and path, so sprites from different namespaces
        // never share a texture.
        class_2960 id = Slate.id("voicechat/" + sprite.method_12836() + "/" + sprite.method_12832());
        mc.method_1531().method_4616(id, texture);
        return new Split(contents, id, w, h, texture, opaque);
    }

    // Highest value each colour channel may have for a pixel to count as glyph ink.
    private static final int INK = 12;
}
