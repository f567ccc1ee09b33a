package dev.galvimex.slate.menu.client.map3d.land;

import java.util.Arrays;

/**
 * One finished block of terrain, whatever produced it.
 * <p>
 * Per column it holds the bed height, the surface height above it and a packed top colour, in
 * primitive arrays indexed {@code z * size + x}.
 */
public final class LandGrid {
    /** No terrain column read here. */
    public static final short NONE = Short.MIN_VALUE;

    /** Blocks per side. */
    public final int size;

    /** Block index of the bed, or {@link #NONE}. */
    public final short[] height;

    /**
     * Block index of the surface above the bed — leaves, a roof, the water's top — equal to
     * {@link #height} where there is nothing above it.
     */
    public final short[] surface;

    /** Packed 0xRRGGBB top colour. */
    public final int[] color;

    public LandGrid(int size) {
        this.size = size;
        this.height = new short[size * size];
        this.surface = new short[size * size];
        this.color = new int[size * size];
        // Every column starts unread; callers fill in only what they have.
        Arrays.fill(height, NONE);
        Arrays.fill(surface, NONE);
    }

    public boolean has(int index) {
        return height[index] != NONE;
    }

    /** Whether nothing at all was read. */
    public boolean blank() {
        for (short h : height) if (h != NONE) return false;
        return true;
    }

    /** Resamples to half the resolution. */
    public LandGrid coarser() {
        // An odd size loses its last row and column; size 5 gives 2.
        LandGrid out = new LandGrid(size / 2);
        for (int z = 0; z < out.size; z++)
            for (int x = 0; x < out.size; x++)
                fold(this, x * 2, z * 2, out, z * out.size + x);
        return out;
    }

    /**
     * One coarse cell from its 2×2 block of fine ones, heights rounded to nearest.
     * <p>
     * A cell is wet when at least half of its known columns have a surface above the bed; it then
     * takes the water's surface and colour, and its bed is kept at least one block below that
     * surface. Otherwise it takes the ground's height and colour.
     */
    static void fold(LandGrid fine, int fx, int fz, LandGrid coarse, int index) {
        int known = 0, wet = 0;
        int heights = 0, surfaces = 0;
        int lr = 0, lg = 0, lb = 0; // ground
        int wr = 0, wg = 0, wb = 0; // water
        for (int k = 0; k < 4; k++) {
            // k visits the 2×2 block in the order (0,0), (1,0), (0,1), (1,1): bit 0 steps x and
            // bit 1 steps z.
            int i = (fz + (k >> 1)) * fine.size + fx + (k & 1);
            short h = fine.height[i];
            if (h == NONE) continue;
            known++;
            heights += h;
            int c = fine.color[i];
            // A column counts as wet whenever something stands above its bed, not only water.
            if (fine.surface[i] > h) {
                wet++;
                surfaces += fine.surface[i];
                wr += (c >> 16) & 0xFF;
                wg += (c >> 8) & 0xFF;
                wb += c & 0xFF;
            } else {
                lr += (c >> 16) & 0xFF;
                lg += (c >> 8) & 0xFF;
                lb += c & 0xFF;
            }
        }
        if (known == 0) {
            coarse.height[index] = NONE;
            coarse.surface[index] = NONE;
            coarse.color[index] = 0;
            return;
        }
        // Rounds half up even for negative sums: heights 3 and 4 over 2 give floor(16 / 4) = 4; −3
        // and −4 give floor(−12 / 4) = −3.
        int h = Math.floorDiv(heights * 2 + known, known * 2);
        // A tie counts as wet: two wet and two dry columns take the water's top.
        if (wet * 2 >= known) { // the visible top is water
            int s = Math.floorDiv(surfaces * 2 + wet, wet * 2);
            // Keeps the bed below the rounded surface, so the cell still reads as wet after
            // rounding.
            coarse.height[index] = (short) Math.min(h, s - 1);
            coarse.surface[index] = (short) s;
            coarse.color[index] = (wr / wet) << 16 | (wg / wet) << 8 | (wb / wet);
        } else { // mostly dry
            int dry = known - wet;
            coarse.height[index] = (short) h;
            coarse.surface[index] = (short) h;
            coarse.color[index] = (lr / dry) << 16 | (lg / dry) << 8 | (lb / dry);
        }
    }
}
