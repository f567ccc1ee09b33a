package dev.galvimex.slate.menu.client.map3d.land;

import java.util.List;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * A procedurally generated sample world.
 *
 * <p>Everything is a <em>pure function of absolute block coordinates</em> and
 * a fixed seed, so any region regenerates on demand and two neighbours always
 * agree at their shared edge.
 * <p>Layered value noise is sampled onto a coarse grid and resolved with
 * bilinear interpolation. On top of that sit a continent mask, rivers, one
 * mountain range, biome bands and one hand-drawn pocket in the middle: a
 * village with crossing lanes, a field of crops and a few houses.
 */
public final class SampleLand implements LandSource {

    public static final String DIMENSION = "minecraft:overworld";
    public static final int SEA = 62;
    public static final int VILLAGE_X = 180;
    public static final int VILLAGE_Z = 260;
    /** Sample grid spacing in blocks. */
    private static final int STEP = 4;
    /** Sample grid margin around the region, in blocks. */
    private static final int MARGIN = 8;
    /** Sample points per side at {@link #STEP}. */
    private static final int POINTS = 133;
    /** Base radius of the explored region. */
    private static final int EXPLORED = 2350;

    // ---- surface palette ----
    private static final int WATER = 0x3F76E4;
    private static final int DEEP = 0x1F3F9A;

    private static final int SAND = 0xDBCF9C;
    private static final int DUNE = 0xD9BE7C;
    private static final int GRASS = 0x7FB446;
    private static final int MEADOW = 0x8DBF54;
    private static final int WOOD = 0x4F8A2E;
    private static final int LEAF = 0x3D7A2A;
    private static final int PINE = 0x2F5F3A;
    private static final int ROCK = 0x7E7E7E;
    private static final int SCREE = 0x8E8A84;
    private static final int SNOW = 0xF2F6F8;

    private static final int PATH = 0xA58A5A;
    private static final int ROOF = 0x9C4A32;
    private static final int SLATE_ROOF = 0x5B6470;
    private static final int WALL = 0xC9B58E;
    private static final int FIELD = 0xC2B14A;

    @Override
    public String id() {
        return "sample";
    }

    @Override
    public class_2561 title() {
        return class_2561.method_43471("slate_map3d.sample.title");
    }

    @Override
    public List<String> dimensions() {
        return List.of(DIMENSION);
    }

    @Override
    public void scan(String dimension, Sink sink) {
        // The world is infinite; list the whole island plus some of its
        // ocean and then stop.
        int reach = 6; // enough to reach past the continent
        for (int z = -reach; z < reach; z++) {
            for (int x = -reach; x < reach; x++) {
                // This clamps 0 into the region's x-range, giving the region's point nearest the
                // origin along x.
                double nx = Math.max(x * 512,
                        Math.min(0, x * 512 + 512));
                double nz = Math.max(z * 512,
                        Math.min(0, z * 512 + 512));
                // List every region whose nearest point lies within 3050
                // blocks of the origin.
                if (Math.hypot(nx, nz) < 3050) sink.region(x, z, 1L);
            }
        }
    }

    /** Bilinear field on the 4-block sample grid, covering the region plus
     *  {@link #MARGIN} blocks on each side. */
    private static final class Field {
        /**
         * Holds POINTS*POINTS samples, row-major by z. 133 points at STEP 4 span 528 blocks, which
         * is the 512-block region plus MARGIN on both sides.
         */
        final double[] v = new double[POINTS * POINTS];

        Field(int x0, int z0, Sampler sampler) {
            for (int z = 0; z < POINTS; z++) {
                for (int x = 0; x < POINTS; x++) {
                    v[z * POINTS + x] = sampler.at(x0 - MARGIN + x * STEP, z0 - MARGIN + z * STEP);
                }
            }
        }

        double at(int lx, int lz) {
            int gx = lx + MARGIN, gz = lz + MARGIN;
            // Integer division only floors here because gx stays non-negative, so lx and lz must
            // be at least -MARGIN. The upper bound is 519, because at that value ix+1 = 132 is
            // still the last column.
            int ix = gx / STEP, iz = gz / STEP;
            double fx = (gx - ix * STEP) / (double) STEP, fz = (gz - iz * STEP) / (double) STEP;
            int i = iz * POINTS + ix;
            double a = v[i], dx = v[i + 1] - a, dz = v[i + POINTS] - a;
            // Standard bilinear blend of the four corner samples. For example, lx=2 gives gx=10,
            // ix=2 and fx=0.5, so the result lies halfway between samples 2 and 3 along x.
            return a + dx * fx + dz * fz + (a - v[i + 1] - v[i + POINTS] + v[i + POINTS + 1]) * fx * fz;
        }
    }

    private interface Sampler { double at(int x, int z); }

    @Override
    public LandGrid read(String dimension, int regionX, int regionZ) {
        int x0 = regionX * 512;
        int z0 = regionZ * 512;
        final int s = 512;

        // Sample the explored mask and each surface property once on the
        // coarse grid, so the per-column loop only interpolates.
        final Field notLand = new Field(x0, z0,
                (x, z) -> EXPLORED + 620 * (fbm(x, z, 520, 3, 91) - 0.5) * 2 - Math.hypot(x, z));
        Field high = new Field(x0, z0, SampleLand::height);
        Field dry = new Field(x0, z0, SampleLand::dry);
        Field wood = new Field(x0, z0, SampleLand::wooded);
        Field meadow = new Field(x0, z0, (x, z) -> fbm(x, z, 150, 2, 47));
        Field rock = new Field(x0, z0, (x, z) -> fbm(x, z, 40, 2, 41));
        Field dune = new Field(x0, z0, (x, z) -> fbm(x, z, 90, 2, 43));

        LandGrid grid = new LandGrid(s);
        for (int z = 0; z < s; z++) {
            for (int x = 0; x < s; x++) {
                // Columns outside the noisy explored edge are left at LandGrid's defaults.
                if (notLand.at(x, z) <= 0) continue;
                column(x0, z0, x, z, high, dry, wood, meadow, rock, dune, grid, z * s + x);
            }
        }
        return grid;
    }

    public static int ground(int x, int z) {
        return (int) Math.floor(height(x, z));
    }

    @Override
    @Nullable
    public String biome(String dimension, int x, int z) {
        if (!explored(x, z)) {
            return null;
        }
        double h = height(x, z);
        if (h < SEA - 6) {
            return "minecraft:ocean";
        }
        if (h < SEA) {
            return river(x, z) > 0 ? "minecraft:river" : "minecraft:ocean";
        }
        if (h < SEA + 3) {
            return "minecraft:beach";
        }
        if (h > 132) {
            return "minecraft:snowy_slopes";
        }
        if (h > 108) {
            return "minecraft:stony_peaks";
        }
        if (dry(x, z) > 0.62) {
            return "minecraft:desert";
        }
        return wooded(x, z) > 0.56 ? h > 92 ? "minecraft:taiga" : "minecraft:forest" : "minecraft:plains";
    }

    private static boolean explored(int x, int z) {
        return Math.hypot(x, z) < EXPLORED + 620 * (fbm(x, z, 520, 3, 91) - 0.5) * 2;
    }

    @SuppressWarnings("checkstyle:ParameterNumber")
    private static void column(int x0, int z0, int lx, int lz, Field high, Field dry,
                               Field wood, Field meadow, Field rock, Field dune, LandGrid grid, int i) {
        int x = x0 + lx, z = z0 + lz;
        double exact = high.at(lx, lz);
        int h = (int) Math.floor(exact);
        double grain = hash(x, z, 53); // per-column texture

        // Water columns store the floor as height and sea level as surface. Depth colour reaches
        // full DEEP at 22 blocks below SEA.
        if (h < SEA) {
            // Ocean and river share one water surface at sea level; the colour
            // deepens with the depth of the floor.
            double depth = Math.min(1.0, (SEA - h) / 22.0);
            grid.height[i] = (short) h;
            grid.surface[i] = (short) SEA;
            grid.color[i] = shade(mix(WATER, DEEP, depth), 0.96 + grain * 0.06);
            return;
        }

        double dryness = dry.at(lx, lz), trees = wood.at(lx, lz);
        int colour;
        if (h < SEA + 3) {
            colour = SAND;
        } else if (h > 132 + (grain - 0.5) * 6) {
            colour = SNOW; // high alpine
        } else if (h > 108 + (rock.at(lx, lz) - 0.5) * 16) {
            colour = grain > 0.7 ? SCREE : ROCK; // loose scree mixed into the rock
        } else if (dryness > 0.62) {
            colour = dune.at(lx, lz) > 0.55 ? DUNE : SAND; // dunes on dry land
        } else {
            colour = mix(GRASS, MEADOW, meadow.at(lx, lz));
            // Forest below the treeline; alpine grass above.
            if (trees > 0.56 && h < 118) {
                // Woodland ground cover between the trees.
                colour = mix(colour, WOOD, 0.55);
                // Trees are placed by varying density: each 5x5 patch holds a
                // trunk with a probability that grows with how forested we are,
                // so trunks are scattered rather than stamped on a grid.
                int tcx = Math.floorDiv(x, 5), tcz = Math.floorDiv(z, 5);
                for (int oz = -1; oz <= 1; oz++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int cx = tcx + ox, cz = tcz + oz;
                        // The threshold (trees-0.5)*2.4 rises with density. At trees=0.56 only
                        // about 14% of patches hold a trunk, and at trees=0.9 about 96% do.
                        if (hash(cx, cz, 59) > (trees - 0.5) * 2.4) continue; // this patch is clearing
                        int px = cx * 5 + (int) (hash(cx, cz, 61) * 5);
                        int pz = cz * 5 + (int) (hash(cx, cz, 67) * 5);
                        int size = hash(cx, cz, 71) > 0.5 ? 2 : 1;
                        int dx = x - px, dz = z - pz, r2 = dx * dx + dz * dz;
                        // A size-1 crown covers r2 <= 2, a 3x3 square. A size-2 crown covers r2 <=
                        // 5, a rough disc of radius 2.
                        if (r2 <= size * size + 1) {
                            boolean pine = exact > 92;
                            // The crown rises from the ground height at the trunk.
                            int groundH = (int) Math.floor(high.at(
                                    Math.max(-MARGIN, Math.min(519, px - x0)),
                                    Math.max(-MARGIN, Math.min(519, pz - z0))));
                            int top = groundH + (pine ? 6 : 4) + size;
                            // The trunk column itself reaches the full top, and the rest of the
                            // crown sits one block lower.
                            h = Math.max(h, top - (dx == 0 && dz == 0 ? 0 : 1));
                            colour = shade(pine ? PINE : LEAF, 0.9 + hash(cx, cz, 73) * 0.2);
                        }
                    }
                }
            }
        }

        // The hand-drawn village: crossing lanes, a crop field and houses.
        int vx = x - VILLAGE_X, vz = z - VILLAGE_Z;
        // The village is drawn only where the ground is low, so a hill inside the square keeps its
        // natural surface.
        if (Math.abs(vx) < 64 && Math.abs(vz) < 64
                && h < SEA + 12) {
            if (Math.abs(vx) < 7 && Math.abs(vz) < 7 || Math.abs(vx) < 2 || Math.abs(vz) < 2) {
                colour = PATH;
            } else if (vx > 22 && vx < 52 && vz > 10 && vz < 46) {
                colour = (vx & 3) == 0 ? shade(FIELD, 0.82) : FIELD; // furrows
            }
            for (int k = 0; k < HOUSES.length; k += 4) {
                int hx = vx - HOUSES[k], hz = vz - HOUSES[k + 1];
                if (hx < 0 || hz < 0 || hx >= HOUSES[k + 2] || hz >= HOUSES[k + 3]) continue;
                boolean wallish = hx == 0 || hz == 0 || hx == HOUSES[k + 2] - 1 || hz == HOUSES[k + 3] - 1;
                // The roof rises toward its ridge, at most three blocks above the eaves.
                int inset = Math.min(Math.min(hx, HOUSES[k + 2] - 1 - hx), 3);
                h = SEA + 9 + inset;
                // Every third house, counting by table entry, gets a slate roof.
                colour = wallish ? WALL : k / 4 % 3 == 0 ? SLATE_ROOF : ROOF;
            }
        }

        grid.height[i] = (short) h;
        grid.surface[i] = (short) h;
        // Per-column brightness jitter.
        grid.color[i] = shade(colour, 0.93 + grain * 0.14);
    }

    /**
     * Four ints per house: offset x, offset z, width and depth, relative to the village centre.
     * The length must stay a multiple of four.
     */
    private static final int[] HOUSES = {-26, -24, 11, 9, -9, -28, 9, 13, 10, -25, 13, 10, -30, 9, 9, 12,
                                         -16, 12, 8, 8, 9, 11, 9, 9, -40, -8, 7, 10, 28, -12, 10, 9,
                                         -22, 30, 12, 8, -4, 28, 9, 11};

    // ------------------------------------------------------------------
    // Field

    private static double height(int x, int z) {
        double far = Math.hypot(x, z);
        // The island radius wobbles between 1230 and 2270 blocks. The island factor is 1 at the
        // centre and falls smoothly to 0 at the rim, giving about 94 on land and 32 in open ocean.
        double island = 1 - smooth(Math.min(1, far / (1750 + 520 * (fbm(x, z, 900, 3, 7) - 0.5) * 2)));
        double h = 32 + island * 62
                + (fbm(x, z, 420, 4, 11) - 0.5) * 34 * island // dry land rolls, ocean floor stays smooth
                + (fbm(x, z, 70, 3, 13) - 0.5) * 9;           // small bumps

        // One mountain range along a diagonal, fading out with distance from
        // its centre.
        double range = Math.max(0, 1 - Math.abs((x - z) * 0.7071 - 420) / 520)
                * Math.max(0, 1 - Math.hypot(x - 520, z + 420) / 1300);
        // Folding the noise around its midpoint makes crests where it crosses 0.5.
        double ridge = 1 - Math.abs(fbm(x, z, 260, 4, 17) - 0.5) * 2; // sharp crest, V valleys
        h += range * range * (46 + ridge * ridge * 78);

        // Rivers follow the band where a noise field crosses its midpoint and
        // are carved down below sea level.
        double r = river(x, z);
        // Only terrain from just below sea level up to 42 above is carved, so the peaks stay
        // whole. At r=1 the bed lands at SEA-3.5, and a floor of 58.5 puts the column under water.
        if (r > 0 && h > SEA - 3 && h < SEA + 42) {
            h += ((SEA - 3.5) - h) * r;
        }

        // Flatten the village site.
        double village = Math.max(0, 1 - Math.hypot(x - VILLAGE_X, z - VILLAGE_Z) / 70.0);
        if (village > 0) {
            // Full flattening to SEA+5 within about 38 blocks of the centre, blending out to 70
            // blocks.
            h += (SEA + 5 - h) * smooth(Math.min(1, village * 2.2));
        }
        return h;
    }

    /** 1 on a river's axis, 0 away; used to carve the bed and to tell rivers from ocean. */
    private static double river(int x, int z) {
        double n = Math.abs(fbm(x, z, 640, 2, 23) - 0.5);
        // The river is full strength within 0.012 of the midpoint and fades linearly to 0 at
        // 0.030.
        return n < 0.012 ? 1 : n < 0.030 ? 1 - (n - 0.012) / 0.018 : 0;
    }

    private static double dry(int x, int z) {
        // The offset keeps dryness from lining up with other fields that share these coordinates.
        return fbm(x + 4000, z - 2500, 780, 2, 31);
    }

    private static double wooded(int x, int z) {
        return fbm(x, z, 230, 3, 37);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    // ------------------------------------------------------------------
    // Noise

    private static double hash(int x, int z, int seed) {
        // Integer overflow wraps by design. The result keeps the low 24 bits, giving a value in
        // [0, 1).
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    private static double value(double x, double z, int seed) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        double a = hash(x0, z0, seed), b = hash(x0 + 1, z0, seed);
        double c = hash(x0, z0 + 1, seed), d = hash(x0 + 1, z0 + 1, seed);
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    private static double fbm(double x, double z, double scale, int octaves, int seed) {
        double sum = 0, weight = 1, total = 0, s = scale;
        for (int o = 0; o < octaves; o++) {
            // Each octave halves the wavelength and the weight and uses its own seed. Dividing by
            // total keeps the result in [0, 1).
            sum += value(x / s, z / s, seed + o * 101) * weight;
            total += weight;
            weight *= 0.5;
            s *= 0.5;
        }
        return sum / total;
    }

    private static int mix(int a, int b, double t) {
        // Linear blend per channel. t is expected in [0, 1], and values outside it can overflow a
        // channel.
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static int shade(int rgb, double f) {
        // Each channel is capped at 255 so brightening can't carry into the next channel.
        int r = (int) Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = (int) Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = (int) Math.min(255, Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }
}
