// Stand-in for Minecraft's TextureUtil: texture ids and storage. No GL here: ids come from a counter
// and the sizes prepared for them are kept.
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

    public static void releaseTextureId(int id) {
        SIZES.remove(id);
    }

    public static void prepareImage(int id, int width, int height) {
        SIZES.put(id, new int[] {width, height});
    }
}
