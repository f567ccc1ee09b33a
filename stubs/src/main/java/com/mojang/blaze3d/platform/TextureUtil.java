// Stand-in for Minecraft's TextureUtil: texture ids and storage. No GL here: ids come from a counter,
// the sizes prepared for them are kept, and so are the pixels a NativeImage uploads into one.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** Width and height prepared for each live texture id. */
    private static final Map<Integer, int[]> SIZES = new ConcurrentHashMap<>();

    public static int generateTextureId() {
        int id = NEXT_ID.getAndIncrement();
        SIZES.put(id, new int[2]);
        return id;
    }

    /** The pixels uploaded to each texture id: ABGR, row by row, the prepared width wide. */
    private static final Map<Integer, int[]> PIXELS = new ConcurrentHashMap<>();

    public static void releaseTextureId(int id) {
        SIZES.remove(id);
        PIXELS.remove(id);
    }

    public static void prepareImage(int id, int width, int height) {
        // The real one also binds the texture here, while this stub leaves the bound texture as it
        // was.
        SIZES.put(id, new int[] {width, height});
        PIXELS.remove(id);
    }

    /** Width and height prepared for {@code id}, or null for no live texture. */
    public static int[] size(int id) {
        return SIZES.get(id);
    }

    /** The pixels uploaded to {@code id} (ABGR, row by row), or null when nothing was uploaded to it. */
    public static int[] pixels(int id) {
        return PIXELS.get(id);
    }

    /** Copies {@code w x h} pixels read from {@code source} at (sx, sy) into texture {@code id} at (x, y). */
    static void upload(int id, int x, int y, NativeImage source, int sx, int sy, int w, int h) {
        int[] size = SIZES.get(id);
        if (size == null || size[0] <= 0 || size[1] <= 0) return;
        int[] pixels = PIXELS.computeIfAbsent(id, k -> new int[size[0] * size[1]]);
        for (int row = 0; row < h && y + row < size[1]; row++) {
            for (int col = 0; col < w && x + col < size[0]; col++) {
                pixels[(y + row) * size[0] + x + col] = source.getPixelRGBA(sx + col, sy + row);
            }
        }
    }
}
