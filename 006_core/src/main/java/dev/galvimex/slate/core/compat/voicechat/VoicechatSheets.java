package dev.galvimex.slate.core.compat.voicechat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3304;
import net.minecraft.class_4013;

import org.jetbrains.annotations.Nullable;

/**
 * Bounds of the opaque pixels inside areas of GUI sprite sheets, read from the texture
 * image. The boxes are per texture and area, measured once, and kept.
 */
final class VoicechatSheets {

    /** the sheet size u and v are given in; sheets of another size are scaled to it */
    private static final int NOMINAL = 256;

    private static final class Sheet {
        final int width;
        final int height;
        final boolean[] opaque;                 // row-major over the image's pixels
        final Map<Long, int[]> boxes = new HashMap<>();

        Sheet(int width, int height, boolean[] opaque) {
            this.width = width;
            this.height = height;
            this.opaque = opaque;
        }
    }

    private static final Map<class_2960, Sheet> SHEETS = new HashMap<>();

    /** marks an area with no opaque pixels */
    private static final int[] NOTHING = new int[0];

    private static boolean listening;

    private VoicechatSheets() {}

    /**
     * The opaque bounds inside {u, v, w, h}, as {x0, y0, x1, y1} with exclusive corners. The
     * whole area when the texture cannot be read; null when the area has no opaque pixels.
     */
    static int @Nullable [] filled(class_2960 texture, int u, int v, int w, int h) {
        Sheet sheet = sheet(texture);
        if (sheet == null) return new int[]{0, 0, w, h};
        // Each of u, v, w and h keeps only its low 16 bits, so values of 65536 or more, or
        // negatives, can share a key with others.
        long key = (long) (u & 0xFFFF) << 48 | (long) (v & 0xFFFF) << 32 | (long) (w & 0xFFFF) << 16 | (h & 0xFFFF);
        int[] box = sheet.boxes.get(key);
        if (box == null) {
            box = measure(sheet, u, v, w, h);
            sheet.boxes.put(key, box);
        }
        // NOTHING is compared by identity; an empty area is cached as that one array and handed
        // out as null.
        return box == NOTHING ? null : box;
    }

    private static int[] measure(Sheet sheet, int u, int v, int w, int h) {
        // u, v, w and h are in a 256-wide space: on a 512 sheet the scale is 2, so area pixel u 10
        // samples image column 21.
        float sx = sheet.width / (float) NOMINAL, sy = sheet.height / (float) NOMINAL;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            // Each area pixel samples the image at its centre; samples that fall outside the image
            // are skipped, not counted as opaque.
            int py = (int) ((v + y + 0.5F) * sy);
            if (py < 0 || py >= sheet.height) continue;
            for (int x = 0; x < w; x++) {
                int px = (int) ((u + x + 0.5F) * sx);
                if (px < 0 || px >= sheet.width || !sheet.opaque[py * sheet.width + px]) continue;
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
            }
        }
        return x1 < 0 ? NOTHING : new int[]{x0, y0, x1 + 1, y1 + 1};
    }

    private static @Nullable Sheet sheet(class_2960 texture) {
        // containsKey rather than a null check, so an unreadable texture cached as null is not
        // opened again.
        if (SHEETS.containsKey(texture)) {
            return SHEETS.get(texture);
        }
        class_310 mc = class_310.method_1551();
        // forget all measured sheets when resources reload
        if (!listening && mc.method_1478() instanceof class_3304 reloads) {
            listening = true;
            reloads.method_14477((class_4013) manager -> SHEETS.clear());
        }
        Sheet sheet = null;
        try (InputStream in = mc.method_1478().open(texture);
             class_1011 image = class_1011.method_4309(in)) {
            int w = image.method_4307(), h = image.method_4323();
            boolean[] opaque = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    opaque[y * w + x] = (image.method_4315(x, y) >>> 24) > 16;
                }
            }
            sheet = new Sheet(w, h, opaque);
        } catch (Exception ignored) {
            // unreadable texture: kept as null, so the whole area counts
        }
        SHEETS.put(texture, sheet);
        return sheet;
    }
}
