package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.BlocksNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1767;
import net.minecraft.class_2246;
import net.minecraft.class_2680;

/**
 * Blueprint, part catalogue and shared helpers for the camp.
 *
 * <p>The camp is not one solid blob — it is sliced into small {@link BlocksNode}s (the
 * ground, the fire, one per tent, one per heap, …), each with the order in which it lands.
 *
 * <p>Coordinates are local to the stage origin (x right / y up).
 */
final class CampBuild {

    static final int FIRE_X = 0;
    static final int FIRE_Z = 3;
    static final int MAST_X = -2;
    static final int MAST_Z = -5;

    // The flat area is a rounded ellipse that eases off into the sloping margin ring.
    static final float HALF_X = 14.0F;
    static final float HALF_Z = 10.5F;
    static final float MID_Z = -2.0F;
    private static final float POWER = 2.4F;
    private static final int MIN_X = -16;
    private static final int MAX_X = 16;
    private static final int MIN_Z = -14;
    private static final int MAX_Z = 10;

    // ------------------------------------------------------------------ camp tiers

    /** How welcoming the camp looks. */
    enum Tier {
        BEDROLL(1),
        TENTS(2),
        CAMP(4),
        HALL(6),
        STRONGHOLD(9);

        final int level;

        Tier(final int level) {
            this.level = level;
        }

        /** The tier a given camp level has reached. */
        static Tier of(final int level) {
            // The loop relies on the constants being listed with rising levels. It keeps the last
            // tier reached, so level 5 gives CAMP and 0 or below still gives BEDROLL.
            Tier at = BEDROLL;
            for (final Tier t : values()) {
                if (level >= t.level) {
                    at = t;
                }
            }
            return at;
        }

        /** The next tier to promise, or {@code null} at the top. */
        Tier next() {
            // STRONGHOLD, the last constant, yields null.
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }

        boolean has(final Tier other) {
            // This compares declaration order, not level, so reordering the constants changes
            // every has() check.
            return ordinal() >= other.ordinal();
        }
    }

    // ------------------------------------------------------------------ plan

    /**
     * One separately placed piece of the camp. {@code order} is when it lands: the ground
     * first, then the fire, then the rest.
     */
    record Part(String key, BlocksNode node, int order) {}

    /** A light anchor, tied to the {@code part} that carries it. */
    record Lantern(float x, float y, float z, String part) {}

    /**
     * The camp sliced into parts, plus the anchors the decor pass needs.
     */
    static final class Plan {
        final List<Part> parts = new ArrayList<>();
        final List<Lantern> lanterns = new ArrayList<>();
        /** Height of the mast's top. */
        float mastTop;
        /** Hall chimney anchor; null without the hall. */
        float[] chimney;
        /** Banner anchor on the tower; null without the tower. */
        float[] towerBanner;
    }

    // --- the trees -------------------------------------------------------------
    // One row per tree: {x, z, height, type (0 spruce, 1 birch, 2 oak), first crown layer of a spruce}.
    private static final int[][] TREES = {{-13, -4, 7, 0, 2}, {6, -11, 8, 0, 4}, {-6, -11, 6, 1, 4}, {13, -3, 4, 2, 2}};

    // The shrubs, one {x, z} per bush.
    private static final int[][] BUSHES = {{-13, 2}, {13, 2}, {-10, -9}, {12, -8}, {-2, -12}};

    // ------------------------------------------------------------------ slab

    /**
     * The likeness of the bank at {@code (x,z)}: ~0 on the level interior, rising toward the
     * bank, 1 and past it off the slab.
     */
    static float rim(final int x, final int z) {
        // This is a superellipse with exponent 2.4 centred on z = MID_Z. At (7, -2), fx = 0.5 and
        // r is about 0.19 before noise; at (14, -2), r is 1.0 before noise.
        final double fx = Math.abs(x) / HALF_X;
        final double fz = Math.abs(z - MID_Z) / HALF_Z;
        final float r = (float) (Math.pow(fx, POWER) + Math.pow(fz, POWER));
        // The noise term shifts r by 0.14 times the smooth value minus 0.5, so the bank line
        // wobbles.
        return r + 0.14F * (Build.smooth(x, z, 4.2F, 11) - 0.5F);
    }

    /** The flat camp ground proper — inside the bank, one level. */
    static boolean flat(final int x, final int z) {
        // The 0.86 threshold must match the first band in floor(), so that flat tiles and level-0
        // tiles stay the same set.
        return rim(x, z) < 0.86F;
    }

    /** The surface level at {@code (x,z)}: 0 on the flat, lower on the bank. */
    private static int floor(final int x, final int z) {
        final float r = rim(x, z);
        // r below 0.86 is level 0, below 0.95 one step down, below 1.0 two steps down. ground()
        // drops every tile at 1.0 or above.
        return r < 0.86F ? 0 : r < 0.95F ? -1 : -2;
    }

    /**
     * Slice the camp into parts and the lantern anchors, for the given camp state.
     *
     * @param cloth  the camp's colour, used for tents and carpets
     * @param camp   whether the camp stands; without it only the ground, an unlit fire and the mast
     */
    static Plan build(final Stage stage, final Tier tier, final class_1767 cloth, final boolean camp) {
        final Plan plan = new Plan();

        // Footprints of the parts that actually place, fed to the scatter: no grass, flowers,
        // trees or stones growing across a pad that already holds a prop.
        final boolean[][] heaped = new boolean[MAX_X - MIN_X + 1][MAX_Z - MIN_Z + 1];
        // Order 0 is the ground's. The counted parts start at 1, so the fire is always 1 and the
        // mast 2, with or without a camp.
        int order = 1;
        // Footprints are marked before any part is built, so the scatter, trees, stones and
        // palisade all skip the same tiles. Only the fire and mast pads are marked when camp is
        // false.
        heap(heaped, -1, 2, 1, 4);                  // around the fire
        heap(heaped, -3, -6, -1, -4);               // the mast and its plinth
        if (camp) {
            heap(heaped, -4, -1, -3, -1);           // logs at the left
            heap(heaped, BED_X0, -2, BED_X0, -1);   // bedroll at the right
            if (tier.has(Tier.TENTS)) {
                heap(heaped, 3, -1, 4, -1);         // logs at the right
                heap(heaped, 8, -3, 12, 0);         // right tent
                heap(heaped, -12, -3, -8, 0);       // left tent
                heap(heaped, 1, -3, 2, -3);         // barrels
                heap(heaped, -5, -3, -4, -3);       // crafting and smithing tables
            }
            if (tier.has(Tier.CAMP)) {
                heap(heaped, COMMAND_X0, -8, COMMAND_X0 + 6, -4); // command tent
                heap(heaped, -7, -2, -7, -2);                     // left lamp post
                heap(heaped, 7, -2, 7, -2);                       // right lamp post
            }
            if (tier.has(Tier.HALL)) {
                heap(heaped, HALL_X0, HALL_Z0, HALL_X0 + HALL_W - 1, HALL_Z0 + HALL_D - 1); // the hall
            }
            if (tier.has(Tier.STRONGHOLD)) {
                heap(heaped, -1, -12, 3, -8);                     // tower foot
            }
        }

        // The ground lands first.
        plan.parts.add(new Part("ground", ground(stage, tier, camp, heaped), 0));

        // The fire is lit only once the camp stands.
        final Piece fire = new Piece(stage, "fire", FIRE_X, 0, FIRE_Z, FIRE_X, 0, FIRE_Z);
        fire.put(FIRE_X, 0, FIRE_Z,
                camp ? "campfire[lit=true,signal_fire=false,facing=south]"
                : "campfire[lit=false,signal_fire=false,facing=south]");
        plan.parts.add(new Part(fire.key, fire.done(stage), order++));

        // The plinth appears only when the camp stands at CAMP tier or above.
        plan.parts.add(new Part("mast", mast(stage, camp && tier.has(Tier.CAMP), plan), order++));
        if (!camp) {
            return plan;
        }

        // A log seat at the left.
        final Piece tools = new Piece(stage, "log_left", TOOL_X0, 0, TOOL_Z0, TOOL_X1, 0, TOOL_Z1);
        tools.fill(TOOL_X0, 0, TOOL_Z0, TOOL_X1, 0, TOOL_Z1, "oak_log[axis=x]");
        plan.parts.add(new Part(tools.key, tools.done(stage), order++));
        // A bedroll: a white pillow and a blanket in the camp's colour.
        final Piece bed = new Piece(stage, "bed_right", BED_X0, 0, BED_Z0, BED_X0, 0, BED_Z1);
        bed.put(BED_X0, 0, BED_Z0, "white_carpet").put(BED_X0, 0, BED_Z1, Build.carpet(cloth));
        plan.parts.add(new Part(bed.key, bed.done(stage), order++));
        if (tier.has(Tier.TENTS)) {
            // Pale cloth would vanish against white canvas, so the canvas goes grey instead.
            final boolean light = cloth == class_1767.field_7952 || cloth == class_1767.field_7967;
            final class_2680 canvas = Build.of(light ? "light_gray_wool" : "white_wool");
            final class_2680 shade = Build.of(light ? "gray_wool" : "light_gray_wool");

            plan.parts.add(new Part("tent_right", tent(stage, "tent_right", 8, TENT_Z0, TENT_W, TENT_DEPTH, canvas, Build.wool(cloth), shade), order++));
            // A second bedroll inside the left tent; it lands together with the tent.
            final Piece bed2 = new Piece(stage, "bed_left", BED2_X0, 0, BED_Z0, BED2_X0, 0, BED_Z1);
            bed2.put(BED2_X0, 0, BED_Z0, "white_carpet").put(BED2_X0, 0, BED_Z1, Build.carpet(cloth));
            // bed2 takes the current order without advancing it, so it shares a slot with
            // tent_left and both land together. Only the tent line moves the counter on.
            plan.parts.add(new Part(bed2.key, bed2.done(stage), order));
            plan.parts.add(new Part("tent_left", tent(stage, "tent_left", -12, TENT_Z0, TENT_W, TENT_DEPTH, canvas, Build.wool(cloth), shade), order++));

            // A second log seat at the right.
            final Piece logs = new Piece(stage, "log_right", LOG2_X0, 0, LOG2_Z0, LOG2_X1, 0, LOG2_Z1);
            logs.fill(LOG2_X0, 0, LOG2_Z0, LOG2_X1, 0, LOG2_Z1, "oak_log[axis=x]");
            plan.parts.add(new Part(logs.key, logs.done(stage), order++));
            plan.parts.add(new Part("supplies", supplies(stage, tier), order++));
        }

        if (tier.has(Tier.CAMP)) {
            plan.parts.add(new Part("tent_command", commandTent(stage, cloth, plan), order++));
            // Two lamp posts flank the yard, each its own part.
            for (final int x : new int[]{LANTERN_LX, LANTERN_RX}) {
                // The left/right name depends on the sign of x, so LANTERN_LX must stay negative.
                final String pole = "lantern_" + (x < 0 ? "left" : "right");
                final Piece post = new Piece(stage, pole, x, 0, LANTERN_Z, x, LANTERN_TOP, LANTERN_Z);
                post.put(x, 0, LANTERN_Z, "spruce_fence");
                post.put(x, POST_TOP, LANTERN_Z, "spruce_fence");
                post.put(x, LANTERN_TOP, LANTERN_Z, "lantern[hanging=false]");
                plan.parts.add(new Part(post.key, post.done(stage), order++));
                // A Lantern's part must equal the key of the Part that carries it.
                plan.lanterns.add(new Lantern(x, LANTERN_TOP + 0.4F, LANTERN_Z, post.key));
            }
        }
        if (tier.has(Tier.HALL)) {
            plan.parts.add(new Part("hall", hall(stage, plan), order++));
        }
        if (tier.has(Tier.STRONGHOLD)) {
            // The palisade lands as three segments, then the tower.
            palisade(stage, heaped, plan, order);
            order += 3;
            plan.parts.add(new Part("tower", tower(stage, plan), order));
        }

        return plan;
    }

    // --- the layout (slab-local) -----------------------------------------------
    private static final int BED_X0 = 10, BED_Z0 = -2;                          // the right bedroll
    private static final int BED_Z1 = BED_Z0 + 1;
    private static final int TENT_Z0 = -3, TENT_W = 5, TENT_DEPTH = 4;          // the side tents' footprint
    private static final int LOG2_X0 = 3, LOG2_Z0 = -1, LOG2_X1 = 4, LOG2_Z1 = -1;
    private static final int BED2_X0 = -10;                                     // the left bedroll
    private static final int COMMAND_X0 = -11, COMMAND_Z0 = -8;                 // the command tent, back left
    private static final int TOOL_X0 = -4, TOOL_Z0 = -1, TOOL_X1 = -3, TOOL_Z1 = -1;
    private static final int LANTERN_LX = -7, LANTERN_RX = 7, LANTERN_Z = -2;  // the lamp posts
    private static final int LANTERN_TOP = 2;   // the lantern's height on its post
    private static final int POST_TOP = 1;
    private static final int HALL_X0 = 2, HALL_Z0 = -9;                         // the hall's footprint
    private static final int HALL_W = 10, HALL_D = 7;                           // local 2..11 x -9..-3
    private static final int TOWER_X0 = -1, TOWER_Z0 = -12;

    /** Marks a footprint as taken, clipped to the slab. */
    private static void heap(final boolean[][] heaped, final int x0, final int z0, final int x1, final int z1) {
        // Clipping lets a footprint reach past the slab without indexing outside the array.
        for (int x = Math.max(MIN_X, x0); x <= Math.min(MAX_X, x1); x++) {
            for (int z = Math.max(MIN_Z, z0); z <= Math.min(MAX_Z, z1); z++) {
                heaped[x - MIN_X][z - MIN_Z] = true;
            }
        }
    }

    /** Whether {@code (x,z)} is taken; everything off the slab counts as taken. */
    private static boolean heaped(final boolean[][] heaped, final int x, final int z) {
        // Off-slab cells count as taken, so crowns here and on far land never spill past the camp
        // slab's x/z range.
        return x < MIN_X || x > MAX_X || z < MIN_Z || z > MAX_Z || heaped[x - MIN_X][z - MIN_Z];
    }

    private static float sq(final float v) {
        return v * v;
    }

    /** The worn yard at {@code (x,z)} for a tier: 1.0 at its edge, growing with the camp. */
    private static float yard(final int x, final int z, final Tier tier) {
        // grown runs from 0.82 (BEDROLL) to 1.06 (STRONGHOLD). For CAMP, 0.94 gives semi-axes of
        // about 8.1 in x and 3.9 in z, centred at z = 1.6.
        final float grown = 0.82F + 0.06F * tier.ordinal();
        return sq(x / (8.6F * grown)) + sq((z - 1.6F) / (4.2F * grown));
    }

    /** The top layer for {@code (x,z)}: a dark fire ring, then worn earth for the tier's camp. */
    private static class_2680 surface(final int x, final int z, final Tier tier, final boolean camp) {
        final float c = Build.chance(x, z, 3);
        // A squared distance below 2.6 takes the fire tile and its eight neighbours (corners are
        // at 2), forming a 3×3 pad.
        final float byFire = sq(x - FIRE_X) + sq(z - FIRE_Z);
        if (byFire < 2.6F) {
            return Build.of("coarse_dirt");                      // the pad around the fire
        }
        if (camp) {
            final float y = yard(x, z, tier);
            // The wear threshold falls from 0.86 at the yard centre to 0.24 at its edge, so wear
            // thins outward. Worn tiles with c below 0.3 become coarse dirt and the rest path.
            if (y < 1.0F && c < 0.86F - 0.62F * y) {
                return c < 0.3F ? Build.of("coarse_dirt") : Build.of("dirt_path");
            }
            // Tiles at x 5..6, z -3..-1 lie in front of the hall door, which sits at x 6 in wall
            // row z -4.
            if (tier.has(Tier.HALL) && x >= 5 && x <= 6
                    && z >= -3 && z <= -1 && c < 0.8F) {
                return Build.of("dirt_path");                    // the threshold into the hall
            }
        }
        return c > 0.965F ? Build.of("moss_block") : Build.of("grass_block");
    }

    // --- the ground --------------------------------------------------------

    /**
     * The whole ground: a rounded slab of earth over stone, its surface flecked by noise,
     * trees and shrubs near the edge, and — once the camp stands — a worn yard by the fire.
     */
    private static BlocksNode ground(final Stage stage, final Tier tier, final boolean camp,
                                     final boolean[][] heaped) {
        final Piece p = new Piece(stage, "ground", MIN_X, -13, MIN_Z, MAX_X, 11, MAX_Z);
        final String[] rock = {"stone", "stone", "stone", "stone", "andesite", "cobblestone", "mossy_cobblestone", "tuff"};
        final String[] blooms = {"dandelion", "poppy", "oxeye_daisy", "cornflower", "azure_bluet", "allium"};

        // Tree and bush tiles get no grass or flowers.
        final boolean[][] clear = new boolean[MAX_X - MIN_X + 1][MAX_Z - MIN_Z + 1];
        // Tree and bush coordinates index this array directly, so they must stay within
        // MIN_X..MAX_X and MIN_Z..MAX_Z.
        for (final int[] t : TREES) {
            clear[t[0] - MIN_X][t[1] - MIN_Z] = true;
        }
        for (final int[] b : BUSHES) {
            clear[b[0] - MIN_X][b[1] - MIN_Z] = true;
        }

        for (int x = MIN_X; x <= MAX_X; x++) {
            for (int z = MIN_Z; z <= MAX_Z; z++) {
                final float r = rim(x, z);
                if (r >= 1.0F) {
                    continue;
                }
                // The grass layer sits one below floor(); trees, bushes and stones stand at
                // floor() itself.
                final int top = floor(x, z) - 1;                 // the grass block's own layer
                // When r = 0 a column has 1 + round(7.2 + 1.3·smooth) layers. As r nears 1 only
                // the noise term adds to the single layer.
                final int depth = 1 + Math.round(7.2F * (float) Math.pow(Math.max(0.0F, 1.0F - r), 0.7)
                        + 1.3F * Build.smooth(x, z, 3.1F, 7));
                for (int y = top - depth + 1; y <= top; y++) {
                    final int below = top - y;
                    // Layer 0 is the surface, and the worn yard appears only on the level-0 flat
                    // while banks stay grass. Layers 1–2 are dirt, some of it rooted, and deeper
                    // ones are rock, half the rock picks being stone.
                    p.put(x, y, z, below == 0
                            ? (top == -1 ? surface(x, z, tier, camp) : Build.of("grass_block"))
                            : below <= 2
                            ? Build.of(Build.chance(x * 31 + y, z, 5) < 0.22F ? "rooted_dirt" : "dirt")
                            : Build.of(rock[(int) (Build.chance(x * 17 + y, z * 13 - y, 6) * rock.length) % rock.length]));
                }
                final int bottom = top - depth + 1;
                final float hang = Build.chance(x, z, 8);
                // Thin columns get roots under them below a 0.5 roll, thicker ones a dripstone tip
                // below 0.2.
                if (depth <= 3 && hang < 0.5F) {
                    p.put(x, bottom - 1, z, "hanging_roots");
                } else if (depth > 3 && hang < 0.2F) {
                    p.put(x, bottom - 1, z, "pointed_dripstone[vertical_direction=down,thickness=tip]");
                }
                // Scatter on the grass surface, off the taken pads and out of the camp's yard.
                if (p.at(x, top, z).method_27852(class_2246.field_10219)
                        && !heaped(heaped, x, z) && !clear[x - MIN_X][z - MIN_Z]
                        && (!camp || !(yard(x, z, tier) < 1.15F))) {
                    final float grow = Build.chance(x, z, 4);
                    // Below 0.24 gives grass, up to 0.30 a fern, up to 0.37 a flower, and the rest
                    // nothing.
                    final String scatter = grow < 0.24F ? "short_grass"
                            : grow < 0.30F ? "fern"
                            : grow < 0.37F ? blooms[(int) (Build.chance(x, z, 9) * blooms.length) % blooms.length]
                            : null;
                    if (scatter != null) {
                        p.put(x, top + 1, z, scatter);
                    }
                }
            }
        }

        // Trees stand on the slab, off any taken footprint.
        for (final int[] tr : TREES) {
            if (rim(tr[0], tr[1]) >= 1.0F || heaped(heaped, tr[0], tr[1])) {
                continue;
            }
            final int top = floor(tr[0], tr[1]);
            if (tr[3] == 0) {
                spruce(p, heaped, tr[0], top, tr[1], tr[2], tr[4]);
            } else {
                broadleaf(p, heaped, tr[0], top, tr[1], tr[2],
                        tr[3] == 1 ? "birch_log" : "oak_log",
                        tr[3] == 1 ? "birch_leaves" : "oak_leaves");
            }
        }

        // Shrubs: a single leaf block on the surface.
        for (final int[] b : BUSHES) {
            if (rim(b[0], b[1]) >= 1.0F || heaped(heaped, b[0], b[1])) {
                continue;
            }
            p.put(b[0], floor(b[0], b[1]), b[1], leaves("oak_leaves"));
        }

        // A few mossy stones set into the surface.
        for (final int[] stone : new int[][]{{-9, 7}, {8, 7}, {-15, -3}, {10, -10}}) {
            // The 0.95 limit is stricter than the slab edge and keeps stones off the lowest bank
            // band.
            if (rim(stone[0], stone[1]) < 0.95F && !heaped(heaped, stone[0], stone[1])) {
                p.put(stone[0], floor(stone[0], stone[1]), stone[1], "mossy_cobblestone");
            }
        }

        return p.done(stage);
    }

    /**
     * A slab of far land in the same vocabulary as the camp ground: a noisy elliptic dish of
     * grass, dirt and stone, with one or two fixed trees so the eye has scale.
     */
    static BlocksNode farLand(final Stage stage, final int halfX, final int halfZ, final int seed) {
        // The seed is part of the key, so several far-land slabs get distinct keys.
        final Piece p = new Piece(stage, "far_land_" + seed, -halfX - 1, -8, -halfZ - 1, halfX + 1, 9, halfZ + 1);
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                final float r = sq((float) x / halfX) + sq((float) z / halfZ)
                        + 0.3F * (Build.smooth(x, z, 3.3F, 40 + seed) - 0.5F);
                if (r >= 1.0F) {
                    continue;
                }
                // Grass sits at y -1 with two dirt layers under it and stone below; trees are
                // planted at y 0.
                final int depth = 1 + Math.round(6.0F * (float) Math.pow(1.0F - r, 0.7));
                for (int y = -depth; y < 0; y++) {
                    p.put(x, y, z, y == -1 ? "grass_block" : y >= -3 ? "dirt" : "stone");
                }
            }
        }
        // A couple of trees so the far land reads as land at a glance.
        final boolean[][] none = new boolean[MAX_X - MIN_X + 1][MAX_Z - MIN_Z + 1];
        // Even seeds get a spruce and odd seeds an oak; slabs with halfX above 5 add a second
        // spruce.
        if (seed % 2 == 0) {
            spruce(p, none, -halfX / 3, 0, 0, 6, 2);
        } else {
            broadleaf(p, none, halfX / 3, 0, -halfZ / 3, 5, "oak_log", "oak_leaves");
        }
        if (halfX > 5) {
            spruce(p, none, halfX / 2, 0, halfZ / 3, 5, 2);
        }
        return p.done(stage);
    }

    /** Persistent leaves, so they never decay. */
    private static class_2680 leaves(final String name) {
        return Build.of(name + "[persistent=true]");
    }

    private static void leaf(final Piece p, final boolean[][] heaped, final int x, final int y, final int z,
                             final class_2680 crown) {
        // Leaves go only on cells not taken and reported empty, so crowns are not placed over the
        // trunk.
        if (!heaped(heaped, x, z) && p.empty(x, y, z)) {
            p.put(x, y, z, crown);
        }
    }

    /** A tidy spruce: narrow trunk, conic stacked crown. */
    private static void spruce(final Piece p, final boolean[][] heaped, final int x, final int y, final int z,
                               final int height, final int from) {
        for (int i = 0; i < height; i++) {
            p.put(x, y + i, z, "spruce_log[axis=y]");
        }
        final class_2680 crown = leaves("spruce_leaves");
        for (int dy = from; dy <= height + 1; dy++) {
            // The tip at height+1 is one block, the top layer has radius 1, and below it radii
            // alternate 2 and 1 counting down. Height 7 from layer 2 gives radii 1,2,1,2,1,1,0.
            final int reach = dy > height ? 0 : dy == height ? 1 : (height - dy) % 2 == 0 ? 2 : 1;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (reach == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                        continue;                                 // rounded piles, not squares
                    }
                    if (dx == 0 && dz == 0 && dy < height) {
                        continue;                                 // the trunk stands on
                    }
                    leaf(p, heaped, x + dx, y + dy, z + dz, crown);
                }
            }
        }
    }

    /** A full oak/birch crown: blobby layers with clipped corners. */
    private static void broadleaf(final Piece p, final boolean[][] heaped, final int x, final int y, final int z,
                                  final int height, final String log, final String leaf) {
        for (int i = 0; i < height; i++) {
            p.put(x, y + i, z, log + "[axis=y]");
        }
        final class_2680 crown = leaves(leaf);
        // The four layers start at height-2, with radius 2 below the trunk top and radius 1 at and
        // above it.
        for (int dy = height - 2; dy <= height + 1; dy++) {
            final int reach = dy >= height ? 1 : 2;              // a narrow cap on top
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // Radius-1 layers always lose their corners; radius-2 corners drop on a roll
                    // that differs per layer.
                    if (Math.abs(dx) == reach && Math.abs(dz) == reach
                            && (reach == 1 || Build.chance(x + dx, z + dz, 20 + dy) < 0.5F)) {
                        continue;                                 // ragged crowns, not discs
                    }
                    if (dx == 0 && dz == 0 && dy < height) {
                        continue;
                    }
                    leaf(p, heaped, x + dx, y + dy, z + dz, crown);
                }
            }
        }
    }

    // --- the parts ---------------------------------------------------------

    private static BlocksNode mast(final Stage stage, final boolean plinth, final Plan plan) {
        final Piece p = new Piece(stage, "mast", MAST_X - 1, 0, MAST_Z - 1, MAST_X + 1, 7, MAST_Z + 1);
        // The plinth lifts the fence column by one so it stands on the chiseled block.
        final int base = plinth ? 1 : 0;
        if (plinth) {
            p.put(MAST_X, 0, MAST_Z, "chiseled_stone_bricks");
            p.put(MAST_X, 0, MAST_Z + 1, "stone_brick_stairs[facing=north,half=bottom,shape=straight]");
            p.put(MAST_X, 0, MAST_Z - 1, "stone_brick_stairs[facing=south,half=bottom,shape=straight]");
            p.put(MAST_X + 1, 0, MAST_Z, "stone_brick_stairs[facing=west,half=bottom,shape=straight]");
            p.put(MAST_X - 1, 0, MAST_Z, "stone_brick_stairs[facing=east,half=bottom,shape=straight]");
        }
        for (int i = 0; i < 6; i++) {
            p.put(MAST_X, base + i, MAST_Z, "spruce_fence");
        }
        // mastTop is the y just above the top fence: 7 with the plinth, 6 without.
        plan.mastTop = base + 6;
        return p.done(stage);
    }

    /** A ridge tent: canvas slopes meeting at a ridge, the back gable closed. */
    private static BlocksNode tent(final Stage stage, final String key, final int x0, final int z0, final int width,
                                   final int depth, final class_2680 canvas,
                                   final class_2680 ridge, final class_2680 shade) {
        final Piece p = new Piece(stage, key, x0, 0, z0, x0 + width - 1, width / 2, z0 + depth - 1);
        shell(p, x0, z0, width, depth, canvas, ridge, shade);
        return p.done(stage);
    }

    /** The shared tent shell: canvas slopes climbing to a ridge, the back gable filled in. */
    private static void shell(final Piece p, final int x0, final int z0, final int width, final int depth,
                              final class_2680 canvas, final class_2680 ridge,
                              final class_2680 shade) {
        // With an odd width the slopes meet in one ridge column (width 5 gives x0+2). The Piece's
        // y bound is this same rise.
        final int rise = width / 2;                        // the ridge height
        final int front = z0 + depth - 1;
        for (int z = z0; z <= front; z++) {
            for (int h = 0; h <= rise; h++) {
                final class_2680 wall = h == rise ? ridge : canvas;
                p.put(x0 + h, h, z, wall);
                p.put(x0 + width - 1 - h, h, z, wall);
            }
        }
        // Close the back gable under both slopes.
        for (int h = 1; h <= rise; h++) {
            for (int y = 0; y < h; y++) {
                p.put(x0 + h, y, z0, shade);
                p.put(x0 + width - 1 - h, y, z0, shade);
            }
        }
    }

    /** Barrels and workbenches — the camp's stockpile. */
    private static BlocksNode supplies(final Stage stage, final Tier tier) {
        final Piece p = new Piece(stage, "supplies", -5, 0, -3, 2, 1, -3);
        p.put(1, 0, -3, "barrel[facing=up]");
        p.put(2, 0, -3, "barrel[facing=south]");
        p.put(-4, 0, -3, "crafting_table");
        if (tier.has(Tier.CAMP)) {
            p.put(2, 1, -3, "hay_block[axis=x]");
            p.put(-5, 0, -3, "smithing_table");
        }
        return p.done(stage);
    }

    /** The command tent: a carpet, a table with a lantern, a map table and a barrel. */
    private static BlocksNode commandTent(final Stage stage, final class_1767 cloth, final Plan plan) {
        final Piece p = new Piece(stage, "tent_command", COMMAND_X0, 0, COMMAND_Z0, COMMAND_X0 + 6, 3, COMMAND_Z0 + 4);
        // Width 7 gives a ridge at height 3, matching the Piece's y bound of 3.
        shell(p, COMMAND_X0, COMMAND_Z0, 7, TENT_DEPTH,
                Build.wool(cloth), Build.of(cloth == class_1767.field_7952 ? "light_gray_wool" : "white_wool"),
                Build.wool(cloth));
        p.fill(COMMAND_X0 + 1, 0, COMMAND_Z0 + 2, COMMAND_X0 + 5, 0, COMMAND_Z0 + 3, Build.carpet(cloth));
        p.put(COMMAND_X0 + 3, 0, COMMAND_Z0 + 1, "spruce_slab[type=top]");       // the folding table
        p.put(COMMAND_X0 + 3, 1, COMMAND_Z0 + 1, "lantern[hanging=false]");
        p.put(COMMAND_X0 + 2, 0, COMMAND_Z0 + 1, "cartography_table");
        p.put(COMMAND_X0 + 4, 0, COMMAND_Z0 + 1, "barrel[facing=up]");
        plan.lanterns.add(new Lantern(COMMAND_X0 + 3, 1.5F, COMMAND_Z0 + 2, "tent_command"));
        return p.done(stage);
    }

    /** The hall: a timber steading with a cobblestone chimney. */
    private static BlocksNode hall(final Stage stage, final Plan plan) {
        final Piece p = new Piece(stage, "hall", HALL_X0, 0, HALL_Z0, HALL_X0 + HALL_W - 1, 7, HALL_Z0 + HALL_D - 1);
        // Cobblestone plinth walls on the dark-oak frame; the door faces the camp.
        final int x0 = HALL_X0 + 1, x1 = HALL_X0 + HALL_W - 2, z0 = HALL_Z0 + 1, z1 = HALL_Z0 + HALL_D - 2;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (x == x0 || x == x1 || z == z0 || z == z1) {
                    final boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                    for (int y = 0; y <= 2; y++) {
                        p.put(x, y, z, corner ? "dark_oak_log[axis=y]"
                                : y == 0 ? (Build.chance(x, z, 30) < 0.3F ? "mossy_cobblestone" : "cobblestone")
                                : "spruce_planks");
                    }
                }
            }
        }
        // Door on the camp-facing side, away from the chimney.
        final int doorX = HALL_X0 + HALL_W / 2 - 1;
        p.put(doorX, 0, z1, "spruce_door[facing=north,half=lower,hinge=left,open=false]");
        p.put(doorX, 1, z1, "spruce_door[facing=north,half=upper,hinge=left,open=false]");
        for (final int wx : new int[]{HALL_X0 + 2, HALL_X0 + HALL_W - 4}) {
            p.put(wx, 1, z1, "glass_pane");                     // windows looking out over the camp
            p.put(wx, 1, z1 - 1, "ochre_froglight[axis=y]");     // warm light inside
        }
        // A peaked roof of dark-oak stairs with a slab ridge along x.
        for (int x = HALL_X0; x <= HALL_X0 + HALL_W - 1; x++) {
            // Stairs climb inward from one row outside each wall (z -3 and z -10) up to y 4. The
            // ridge slab at y 5 sits on row -6.
            for (int h = 0; h < 3; h++) {
                p.put(x, 2 + h, z1 + 1 - h, "dark_oak_stairs[facing=north,half=bottom,shape=straight]");
                p.put(x, 2 + h, z0 - 1 + h, "dark_oak_stairs[facing=south,half=bottom,shape=straight]");
            }
            p.put(x, 5, HALL_Z0 + HALL_D / 2, "dark_oak_slab[type=bottom]");
        }
        // Plank gable ends.
        for (final int x : new int[]{x0, x1}) {
            p.fill(x, 3, z0 + 1, x, 3, z1 - 1, "spruce_planks");
            p.put(x, 4, HALL_Z0 + HALL_D / 2, "spruce_planks");
        }
        // A cobblestone chimney in the back corner.
        for (int y = 0; y <= 6; y++) {
            // The chimney at (9, -7) rises to y 6, and its anchor sits just above at 7.1.
            p.put(x1 - 1, y, z0 + 1, Build.chance(9, y, 31) < 0.3F ? "mossy_cobblestone" : "cobblestone");
        }
        plan.chimney = new float[]{x1 - 1, 7.1F, z0 + 1};
        // Lanterns by the door.
        p.put(doorX - 1, 1, z1 + 1, "lantern[hanging=true]");
        p.put(doorX + 1, 1, z1 + 1, "lantern[hanging=true]");
        // A single anchor at doorX stands for both door lanterns.
        plan.lanterns.add(new Lantern(doorX, 1.5F, -2.8F, "hall"));
        return p.done(stage);
    }

    /**
     * The stockade: spruce posts along the edge of the flat on the camp's sides and back,
     * in three segment parts (left side, back wall, right side) landing one after another.
     */
    private static void palisade(final Stage stage, final boolean[][] heaped, final Plan plan, final int order) {
        final Piece left = new Piece(stage, "palisade_left", MIN_X, 0, MIN_Z, -6, 4, 0);
        final Piece back = new Piece(stage, "palisade_back", -5, 0, MIN_Z, 5, 4, 0);
        final Piece right = new Piece(stage, "palisade_right", 6, 0, MIN_Z, MAX_X, 4, 0);
        final Piece[] segs = {left, back, right};
        for (int x = MIN_X; x <= MAX_X; x++) {
            // Only the back half (z ≤ -1) gets posts.
            for (int z = MIN_Z; z <= -1; z++) {
                if (!flat(x, z) || heaped(heaped, x, z)) {
                    continue;                                     // off the flat, or where a part stands
                }
                // A post stands where the flat meets the bank.
                final boolean edges = !flat(x - 1, z) || !flat(x + 1, z)
                        || !flat(x, z - 1) || !flat(x, z + 1);
                if (edges) {
                    // The splits at x -6 and 5 must match the three Piece bounds above.
                    final Piece seg = x <= -6 ? left : x <= 5 ? back : right;
                    // This is the parity of x + z: (0, -1) gives 4 and (0, -2) gives 3.
                    final int h = 3 + Math.floorMod(x * 3 + z * 5, 2);   // 3 or 4 tall, uneven
                    for (int y = 0; y < h; y++) {
                        seg.put(x, y, z, y == h - 1 ? "stripped_spruce_log[axis=y]" : "spruce_log[axis=y]");
                    }
                    // The outward neighbour is x-1 on the left and x+1 otherwise, so x = 0 counts
                    // as right.
                    if (z == -1 && !flat(x < 0 ? x - 1 : x + 1, z)) {
                        // A torch tops the front-most post on each side.
                        seg.put(x, h, z, "torch");
                        plan.lanterns.add(new Lantern(x, h + 0.6F, z, seg.key));
                    }
                }
            }
        }
        for (int i = 0; i < segs.length; i++) {
            plan.parts.add(new Part(segs[i].key, segs[i].done(stage), order + i));
        }
    }

    /** The watch tower at the back — lands last. */
    private static BlocksNode tower(final Stage stage, final Plan plan) {
        // cz = -10 centres the 5×5 footprint, putting the corner posts at x 0/2 and z -11/-9.
        final int cx = 1, cz = TOWER_Z0 + 2;
        final Piece p = new Piece(stage, "tower", TOWER_X0, 0, TOWER_Z0, TOWER_X0 + 4, 9, TOWER_Z0 + 4);
        for (final int dx : new int[]{-1, 1}) {
            for (final int dz : new int[]{-1, 1}) {
                for (int y = 0; y <= 4; y++) {
                    p.put(cx + dx, y, cz + dz, "spruce_log[axis=y]");
                }
                p.put(cx + dx, 6, cz + dz, "spruce_fence");
                p.put(cx + dx, 7, cz + dz, "spruce_fence");    // corner posts hold up the roof
            }
        }
        // A plank landing at y=5, railed at y=6.
        p.fill(cx - 1, 5, cz - 1, cx + 1, 5, cz + 1, "spruce_planks");
        // Rails go on three sides; the +z side toward the camp stays open.
        p.put(cx, 6, cz - 1, "spruce_fence");
        p.put(cx - 1, 6, cz, "spruce_fence");
        p.put(cx + 1, 6, cz, "spruce_fence");
        // A slab roof with a capped peak.
        p.fill(cx - 2, 8, cz - 2, cx + 2, 8, cz + 2, "dark_oak_slab[type=bottom]");
        p.fill(cx - 1, 8, cz - 1, cx + 1, 8, cz + 1, "dark_oak_planks");
        p.put(cx, 9, cz, "dark_oak_slab[type=bottom]");
        p.put(cx, 7, cz, "lantern[hanging=true]");
        plan.lanterns.add(new Lantern(cx, 7.2F, cz, "tower"));
        // The banner anchor sits at cz+2, one row past the corner posts on the camp side, below
        // the landing.
        plan.towerBanner = new float[]{cx, 4.0F, cz + 2};
        return p.done(stage);
    }

    private CampBuild() {}
}
