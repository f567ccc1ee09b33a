package dev.galvimex.slate.teams.client.overhaul;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1767;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Block states built from textual block ids, with optional
 * {@code [key=value]} property pairs. Unknown blocks become air; results are cached.
 */
final class Build {

    /**
     * Unsynchronised map, so lookups are meant to happen on one thread; entries are never evicted.
     */
    private static final Map<String, class_2680> CACHE = new HashMap<>();

    static class_2680 of(String spec) {
        // Each distinct spec string is parsed once, unknown ones included, so later calls return
        // the same state.
        return CACHE.computeIfAbsent(spec, Build::parse);
    }

    private static class_2680 parse(String spec) {
        String text = spec.trim();
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        // A bare id gets the minecraft namespace: "red_wool" is looked up as "minecraft:red_wool".
        class_2960 key = class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id);
        Optional<class_2248> block = key == null
                ? Optional.empty() : class_7923.field_41175.method_17966(key);
        if (block.isEmpty()) return class_2246.field_10124.method_9564();
        class_2680 state = block.get().method_9564();
        if (open >= 0) {
            // A missing closing bracket is tolerated: the properties then run to the end of the
            // text.
            int close = text.lastIndexOf(']');
            for (String pair : text.substring(open + 1, close > open ? close : text.length()).split(",")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty key are skipped.
                if (eq <= 0) continue;
                class_2769<?> property = state.method_26204().method_9595().method_11663(pair.substring(0, eq).trim());
                // Unknown property names are ignored, and values that do not parse leave the state
                // as it was.
                if (property != null)
                    state = with(state, property, pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(v -> state.method_11657(property, v)).orElse(state);
    }

    /**
     * The dye whose colour sits closest to a packed rgb colour, by the weighted
     * distance {@code 3r²+4g²+2b²}.
     */
    static class_1767 dye(int rgb) {
        // If every dye ties at Long.MAX_VALUE, which cannot happen with real colours, this default
        // is the result.
        class_1767 best = class_1767.field_7952;
        long nearest = Long.MAX_VALUE;
        // Only the low 24 bits are read, so any alpha byte in rgb is ignored.
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        for (class_1767 dye : class_1767.values()) {
            int color = dye.method_7787();
            long dr = ((color >> 16) & 0xff) - r, dg = ((color >> 8) & 0xff) - g, db = (color & 0xff) - b;
            // Green weighs most. Pure white 0xFFFFFF against a dye of 0xF9FFFE gives 3*36 + 0 +
            // 2*1 = 110.
            long far = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            if (far < nearest) { nearest = far; best = dye; }
        }
        return best;
    }

    /** The wool block for a dye. */
    static class_2680 wool(class_1767 dye) {
        return of(dye.method_7792() + "_wool");
    }

    /** The carpet block for a dye. */
    static class_2680 carpet(class_1767 dye) {
        return of(dye.method_7792() + "_carpet");
    }

    /**
     * A deterministic value in [0,1), keyed by a cell and a salt - the same
     * result every time, and independent per salt.
     */
    static float chance(int x, int z, int salt) {
        // Each input is multiplied in 64-bit arithmetic, so neighbouring cells and salts spread
        // far apart.
        long h = x * -7046029254386353131L + z * -4658895280553007687L + salt * -7723592293110705685L + 0x2545F4914F6CDD1DL;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 24 bits divided by 2^24 give a float in [0,1) with no rounding up to 1.
        return (h >>> 40) / 16777216f;
    }

    /** Smooth value noise in [0,1] - bilinear between per-cell chances. */
    static float smooth(float x, float z, float scale, int salt) {
        float fx = x / scale, fz = z / scale;
        // Math.floor keeps negative coordinates on the right cell; a plain cast would round toward
        // zero.
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        float tx = fx - x0, tz = fz - z0;
        // Smoothstep easing, 3t²-2t³, flattens the slope at cell edges so the seams between cells
        // do not show.
        tx = tx * tx * (3f - 2f * tx);
        tz = tz * tz * (3f - 2f * tz);
        float a = chance(x0, z0, salt), b = chance(x0 + 1, z0, salt);
        float c = chance(x0, z0 + 1, salt), d = chance(x0 + 1, z0 + 1, salt);
        return (a + (b - a) * tx) * (1f - tz) + (c + (d - c) * tx) * tz;
    }

    private Build() {}
}
