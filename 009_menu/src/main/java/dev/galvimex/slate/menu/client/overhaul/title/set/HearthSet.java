/*
 * Builds a snowed-in cabin title scene on the stage: a sky node first, then one Plot that the
 * ground, cabin, hearth, room and outside steps fill in that order before it is closed, then
 * surrounding terrain, a cat, the lighting rig and particle, smoke and glow nodes. Later steps
 * overwrite cells laid by earlier ones, and outside only fills cells still empty, so it has to run
 * after the rest. Many cells list several block names; when a modded block is unavailable,
 * Pick.has checks add substitute pieces. The steps share the plot field and the inherited stage,
 * rnd, light and finish.
 */
package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.stage.node.EntityNode;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.SkyNode;
import dev.galvimex.slate.core.stage.node.SmokeNode;
import dev.galvimex.slate.core.stage.node.TerrainNode;

import net.minecraft.class_1299;
import net.minecraft.class_1451;
import net.minecraft.class_6880;
import net.minecraft.class_7375;
import net.minecraft.class_7923;

/**
 * A snowed-in log cabin with a lit hearth, a cat by the fire and spruces outside.
 */
final class HearthSet extends TitleSet {

    private static final float FIRE_X = -3.5F;
    private static final float FIRE_Y = 0.45F;
    private static final float FIRE_Z = -4.9F;
    private static final int STACK_TOP = 8;
    private Plot plot;

    /**
     * Both colours are fixed here, whereas FileSet lets a scene's title section override its
     * defaults.
     */
    @Override
    public int pool() {
        return 822073768;
    }

    @Override
    public int dust() {
        return 1224726696;
    }

    @Override
    protected void dress() {
        this.stage.add(new SkyNode(260, 11L)
            .colors(-15326918, -15063488, -15458506, -16051418, -16447473)
            .sun(-38F, 24F, -4667152, 0.55F, 2.2F, 26F)
            .stars(0.9F));

        // The bounds are sized to the largest spruces: the 8-tall tree at z=-32 has a lowest-tier
        // radius of 3, reaching z=-35, and snow on an 8-tall crown sits at y=10.
        this.plot = new Plot(this.stage, -28, -2, -35, 29, 10, 6);
        this.ground();
        this.cabin();
        this.hearth();
        this.room();
        this.outside();
        // Block placement into the plot ends here; surroundings is then given the finished plot.
        this.plot.done(this.stage);

        final var snow = new TerrainNode.Column(1, "snow", -1, "dirt", 0, 0, false, null, null, 0);
        // The lambda returns the same column for every (x, z), so the terrain around the plot is
        // uniform snow over dirt.
        surroundings(this.plot, 120, 130, 60, 0.125F, (x, z) -> snow);

        this.props();
        this.rig();
        this.air();
    }

    private void ground() {
        final var snow = Pick.of("snow_block");
        // the floor runs under the whole scene before anything stands on it
        this.plot.fill(-28, -2, -35, 29, -1, 6, snow);
        // Cobblestone replaces the snow under the cabin area, one block wider than the walls on
        // each side.
        this.plot.fill(-9, -2, -7, 9, -1, 4, Pick.of("cobblestone"));
        this.plot.scatter(-7, -1, -5, 7, -1, 4, this.rnd, 0.12F, Pick.of("spruce_planks"), Pick.of("stripped_spruce_wood"));
        // The rug is layered: a 5x3 red carpet, a brown strip down its middle row, then the
        // cowhide rug (or brown carpet) at (0, 0, 1).
        this.plot.fill(-2, 0, -1, 2, 0, 1, Pick.of("red_carpet"));
        this.plot.fill(-1, 0, 0, 1, 0, 0, Pick.of("brown_carpet"));
        this.plot.put(0, 0, 1, Pick.of("dustydecorations:cowhide_rug[facing=south]", "brown_carpet"));
    }

    private void cabin() {
        final var logX = Pick.of("spruce_log[axis=x]");
        final var logZ = Pick.of("spruce_log[axis=z]");
        final var post = Pick.of("spruce_log[axis=y]");
        final var stripped = Pick.of("stripped_spruce_log[axis=x]");

        // back wall of alternating plain and stripped logs, two side walls, and corner posts; the front stays open
        for (int y = 0; y <= 4; y++) {
            // Even rows use plain logs and odd rows stripped ones, so rows 0, 2 and 4 are plain
            // and rows 1 and 3 stripped.
            this.plot.fill(-7, y, -6, 7, y, -6, y % 2 == 0 ? logX : stripped);
            this.plot.fill(-8, y, -5, -8, y, 3, logZ);
            this.plot.fill(8, y, -5, 8, y, 3, logZ);
        }
        for (final int x : new int[] {-8, 8}) {
            // The corner posts rise to y=5, one above the walls, so the drift row at y=5 runs only
            // between them.
            this.plot.fill(x, 0, -6, x, 5, -6, post);
        }

        // snow drifted along the wall tops
        final var drift = Pick.of("snow[layers=2]");
        // Drift on top of each wall at y=5.
        this.plot.fill(-7, 5, -6, 7, 5, -6, drift);
        this.plot.fill(-8, 5, -5, -8, 5, 3, drift);
        this.plot.fill(8, 5, -5, 8, 5, 3, drift);

        // a framed window in the back wall, with a sill and curtains
        final var pane = Pick.of(
            "connectedglass:borderless_glass_pane[east=true,west=true]",
            "glass_pane[east=true,west=true]"
        );
        // A 2x2 pane at x 3..4, y 1..2, framed by stripped logs at y 0 and 3 and at x 2 and 5.
        this.plot.fill(3, 1, -6, 4, 2, -6, pane);
        this.plot.fill(2, 0, -6, 5, 0, -6, Pick.of("stripped_spruce_log[axis=x]"));
        this.plot.fill(2, 3, -6, 5, 3, -6, Pick.of("stripped_spruce_log[axis=x]"));
        this.plot.fill(2, 1, -6, 2, 2, -6, Pick.of("stripped_spruce_log[axis=y]"));
        this.plot.fill(5, 1, -6, 5, 2, -6, Pick.of("stripped_spruce_log[axis=y]"));
        // The trapdoor sill sits one block in front of the pane, and the curtains below hang in
        // front of the frame's side posts.
        this.plot.fill(3, 0, -5, 4, 0, -5, Pick.of("spruce_trapdoor[half=top,facing=south,open=false]"));
        this.plot.put(2, 1, -5, "another_furniture:red_curtain[facing=south,vertical=down,horizontal=single,open=true]");
        this.plot.put(2, 2, -5, "another_furniture:red_curtain[facing=south,vertical=up,horizontal=single,open=true]");
        this.plot.put(5, 1, -5, "another_furniture:red_curtain[facing=south,vertical=down,horizontal=single,open=true]");
        this.plot.put(5, 2, -5, "another_furniture:red_curtain[facing=south,vertical=up,horizontal=single,open=true]");

        // a window in the left wall
        this.plot.fill(-8, 1, -2, -8, 2, -1, Pick.of(
            "connectedglass:borderless_glass_pane[north=true,south=true]",
            "glass_pane[north=true,south=true]"
        ));

        final var beam = Pick.of("stripped_dark_oak_log[axis=x]");
        // Two ceiling beams at y=4 span between the side walls at z=-3 and z=1.
        this.plot.fill(-7, 4, -3, 7, 4, -3, beam);
        this.plot.fill(-7, 4, 1, 7, 4, 1, beam);
    }

    private void hearth() {
        final var stone = Pick.of("stone_bricks");
        final var mossy = Pick.of("mossy_stone_bricks");
        final var cracked = Pick.of("cracked_stone_bricks");
        final var cobble = Pick.of("cobblestone");

        // the chimney breast on a cobble base, bricks mixed at random
        this.plot.fill(-5, 0, -5, -2, 0, -4, cobble);
        // Starting at y=1 keeps the cobble base; the back-wall part of the breast at z=-6 replaces
        // the log wall across x -5..-2.
        this.plot.scatter(-5, 1, -5, -2, 5, -4, this.rnd, 0.22F, stone, mossy, cracked);
        // the part of the breast set into the back wall
        this.plot.scatter(-5, 0, -6, -2, 5, -6, this.rnd, 0.20F, stone, cracked);

        // the flue above the breast, capped with chimney tops
        this.plot.scatter(-4, 6, -6, -3, 8, -5, this.rnd, 0.25F, stone, mossy, cracked);
        // The chimney tops sit one above the flue's top row (y=8), on two diagonal cells, with a
        // stone brick wall as the second choice.
        this.plot.put(-4, 9, -5, "adorn:stone_brick_chimney[connected=false]", "stone_brick_wall[up=true]");
        this.plot.put(-3, 9, -6, "adorn:stone_brick_chimney[connected=false]", "stone_brick_wall[up=true]");

        // the firebox mouth and its nether brick lining
        this.plot.fill(-4, 0, -5, -3, 1, -4, Pick.of("air"));
        this.plot.fill(-4, 0, -6, -3, 1, -6, Pick.of("nether_bricks"));
        this.plot.fill(-4, -1, -5, -3, -1, -4, Pick.of("nether_bricks"));
        // A nether brick lintel at y=2 closes the top of the firebox front.
        this.plot.fill(-4, 2, -5, -3, 2, -5, Pick.of("nether_bricks"));

        // The two campfires face each other across the firebox.
        this.plot.put(-4, 0, -5, Pick.of("campfire[lit=true,facing=east,signal_fire=false]"));
        this.plot.put(-3, 0, -5, Pick.of("campfire[lit=true,facing=west,signal_fire=false]"));

        // Stairs at y=2 over the firebox front form a ledge; the mantel shelf one row forward uses
        // spruce stairs at both ends and top slabs between.
        this.plot.fill(-5, 2, -4, -2, 2, -4, Pick.of("stone_brick_stairs[facing=north,half=top,shape=straight]"));
        this.plot.fill(-5, -1, -3, -2, -1, -3, Pick.of("polished_andesite"));
        this.plot.put(-5, 2, -3, Pick.of("spruce_stairs[facing=north,half=top,shape=straight]"));
        this.plot.put(-2, 2, -3, Pick.of("spruce_stairs[facing=north,half=top,shape=straight]"));
        this.plot.fill(-4, 2, -3, -3, 2, -3, Pick.of("spruce_slab[type=top]"));
        this.plot.put(-5, 3, -3, Pick.of("candle[candles=3,lit=true]"));
        this.plot.put(-4, 3, -3, "mcwholidays:garland[facing=south]", "potted_spruce_sapling");
        this.plot.put(-3, 3, -3, "dustydecorations:jars[amount=3]", "potted_fern");
        this.plot.put(-2, 3, -3, Pick.of("red_candle[candles=2,lit=true]"));
        // The "air" alternative leaves the cell empty when the stocking block is unavailable.
        this.plot.put(-4, 2, -2, "mcwholidays:red_stocking[facing=south]", "air");
        this.plot.put(-3, 2, -2, "mcwholidays:green_stocking[facing=south]", "air");
        this.plot.put(-6, 0, -5, "mcwholidays:pile_of_spruce_wood[facing=east]", "spruce_log[axis=z]");
        this.plot.put(-6, 0, -4, "mcwholidays:pile_of_spruce_wood[facing=east]", "spruce_log[axis=z]");
        // Without the wood-pile block the fallback is a single log, so a second one is stacked on
        // it to fill the space.
        if (!Pick.has("mcwholidays:pile_of_spruce_wood")) this.plot.put(-6, 1, -5, Pick.of("spruce_log[axis=z]"));
    }

    private void room() {
        // A 2-wide, 3-high bookshelf block at the left end of the back wall.
        this.plot.fill(-7, 0, -5, -6, 2, -5, Pick.of("bookshelf"));
        this.plot.put(-7, 3, -5, "dustydecorations:book_stack[facing=south]", "lantern[hanging=false]");
        this.plot.put(-6, 3, -5, "dustydecorations:books[facing=south]", "air");
        this.plot.fill(-1, 0, -5, 1, 0, -5, Pick.of(
            "adorn:spruce_drawer[facing=south]",
            "another_furniture:spruce_drawer[facing=south,open=false]",
            "barrel[facing=up,open=false]"
        ));
        this.plot.put(-1, 1, -5, "dustydecorations:honey_jar[amount=2]", "flower_pot");
        this.plot.put(0, 1, -5, "dustydecorations:book_stack[facing=south]", "potted_fern");
        this.plot.put(1, 1, -5, "dustydecorations:jars[amount=2]", "potted_red_tulip");
        this.plot.put(0, 2, -6, "dustydecorations:winter_wreath[facing=south]", "air");

        // a sofa; with neither furniture mod installed, a stair seat with open trapdoors for arms
        this.plot.put(3, 0, -2, "adorn:red_sofa[facing=west]", "another_furniture:red_sofa[facing=west,type=single]", "spruce_stairs[facing=east,half=bottom,shape=straight]");
        // With neither sofa available, the stair seat at (3, 0, -2) gets open trapdoors on the
        // cells either side as armrests.
        if (!Pick.has("adorn:red_sofa") && !Pick.has("another_furniture:red_sofa")) {
            this.plot.put(3, 0, -3, Pick.of("spruce_trapdoor[facing=north,half=bottom,open=true]"));
            this.plot.put(3, 0, -1, Pick.of("spruce_trapdoor[facing=south,half=bottom,open=true]"));
        }
        this.plot.put(3, 0, -4, "adorn:spruce_table", "another_furniture:spruce_table[facing=north,leg_1=true,leg_2=true,leg_3=true,leg_4=true]", "spruce_fence");
        // With neither table available the spruce fence is the table leg, and this plate gives it
        // a top.
        if (!Pick.has("adorn:spruce_table") && !Pick.has("another_furniture:spruce_table")) this.plot.put(3, 1, -4, Pick.of("spruce_pressure_plate"));
        this.plot.put(3, 1, -4, "adorn:candlelit_lantern[hanging=false]", "lantern[hanging=false]");
        this.plot.put(4, 0, -3, "dustydecorations:wicker_basket[facing=west]", "barrel[facing=up,open=false]");
        this.plot.put(6, 2, -5, "adorn:spruce_shelf[facing=south]", "another_furniture:spruce_shelf[facing=south,horizontal=single]", "spruce_trapdoor[facing=south,half=top,open=false]");
        this.plot.put(7, 2, -5, "adorn:spruce_shelf[facing=south]", "another_furniture:spruce_shelf[facing=south,horizontal=single]", "spruce_trapdoor[facing=south,half=top,open=false]");
        this.plot.put(6, 3, -5, "dustydecorations:jars[amount=4]", "flower_pot");
        this.plot.put(7, 3, -5, "dustydecorations:books[facing=south]", "potted_fern");
        this.plot.put(6, 0, -5, Pick.of("chiseled_bookshelf[facing=south,slot_0_occupied=true,slot_1_occupied=true,slot_2_occupied=false,slot_3_occupied=true,slot_4_occupied=true,slot_5_occupied=true]"));
        this.plot.put(7, 0, -5, Pick.of("barrel[facing=up,open=false]"));
        this.plot.put(7, 1, -5, "dustydecorations:pots_and_pans[amount=3]", "flower_pot");

        // a bench along the left wall, or stairs without the furniture mod
        this.plot.fill(-7, 0, -1, -7, 0, 1, Pick.of("adorn:spruce_bench[facing=east]", "spruce_stairs[facing=west,half=bottom,shape=straight]"));

        // a basket beside the bench
        this.plot.put(-7, 0, -3, "dustydecorations:wicker_basket[facing=east]", "barrel[facing=up,open=false]");
        this.plot.put(-6, 3, 1, Pick.of("lantern[hanging=true]"));
    }

    /**
     * The trees go down before the snow layer, so their trunks occupy those ground cells and are
     * left alone.
     */
    private void outside() {
        // spruces as {x, z, height}
        final int[][] trees = {
            {-2, -11, 6}, {3, -13, 7}, {7, -10, 5}, {-8, -14, 7},
            {10, -16, 8}, {-12, -9, 6}, {12, -8, 5},
            {0, -18, 8}, {-5, -19, 7}, {6, -20, 8},
            {-15, -2, 7}, {-19, -8, 8}, {-23, -1, 6},
            {-17, -17, 7}, {-24, -13, 8}, {-21, -24, 7},
            {-12, -27, 8}, {-3, -30, 7}, {5, -27, 6},
            {13, -25, 8}, {18, -20, 7}, {23, -11, 8},
            {16, -4, 6}, {21, 0, 7}, {25, -28, 7},
            {-26, -30, 6}, {9, -32, 8},
        };
        // Each tree is built separately, and spruce never replaces a filled cell, so overlapping
        // crowns keep the leaves placed first.
        for (final var tree : trees) {
            this.spruce(tree[0], tree[1], tree[2]);
        }

        // a thin snow layer on every empty cell outside the cabin, deeper drifts at random, and a fence behind the cabin
        final var layer = Pick.of("snow[layers=1]");
        final var deep = Pick.of("snow[layers=3]");
        for (int x = -28; x <= 29; x++) {
            for (int z = -35; z <= 6; z++) {
                // The skipped footprint is x -8..8 from z=-6 to the plot's front edge, covering
                // the walls and the open front.
                if (x >= -8 && x <= 8 && z >= -6) continue; // the cabin's footprint
                if (!this.plot.empty(x, 0, z)) continue;
                // About 30% of the filled cells get the deeper layer; the draws come from the same
                // this.rnd that the scatter calls used earlier.
                this.plot.put(x, 0, z, this.rnd.nextFloat() < 0.3F ? deep : layer);
            }
        }
        final var fence = Pick.of("spruce_fence[east=true,west=true]");
        // The fence row at z=-9 runs behind the back wall and replaces whatever snow layer the
        // loop above put there.
        for (int x = -6; x <= 9; x++) {
            // only where there isn't a fence already
            if (this.plot.at(x, 0, -9).method_26204() != fence.method_26204()) this.plot.put(x, 0, -9, fence);
        }
    }

    private void spruce(final int x, final int z, final int height) {
        final var log = Pick.of("spruce_log[axis=y]");
        final var leaves = Pick.of("spruce_leaves[persistent=true]");
        final var snow = Pick.of("snow[layers=1]");
        for (int y = 0; y < height; y++) this.plot.put(x, y, z, log);
        // Leaves start at y=2 and reach height+1, one above the trunk's top.
        for (int y = 2; y <= height + 1; y++) {
            // Tiers alternate and narrow: for height 6, y=2 gives (5/2)-0 = 2, y=3 gives (4/2)-1 =
            // 1, y=4 gives 1, then y=5 to 7 give 0.
            final int r = Math.max(0, (height + 1 - y) / 2 - ((y - height) % 2 == 0 ? 0 : 1));
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // A diamond of radius r, widened by one when r > 1, so a radius-2 tier drops
                    // only its four corners (|dx|+|dz| = 4 > 3).
                    if (Math.abs(dx) + Math.abs(dz) > r + (r > 1 ? 1 : 0)) continue;
                    // Below height the centre is trunk; at height and height+1 the centre gets
                    // leaves, forming the tip.
                    if (dx == 0 && dz == 0 && y < height) continue;
                    // Never overwrite a filled cell, such as another tree's trunk.
                    if (!this.plot.empty(x + dx, y, z + dz)) continue;
                    this.plot.put(x + dx, y, z + dz, leaves);
                }
            }
        }

        // walk down each column to the topmost leaf cell and settle snow on it
        for (int dx = -3; dx <= 3; dx++) {
            // ±3 covers the widest tier, radius 3 for an 8-tall tree.
            for (int dz = -3; dz <= 3; dz++) {
                // Scanning starts at height+2, one above the highest leaf cell, and stops at y=1,
                // below the lowest tier.
                for (int y = height + 2; y >= 1; y--) {
                    // A cell counts as leaves when its method_26204 result matches that of the
                    // leaves pick.
                    if (this.plot.at(x + dx, y, z + dz).method_26204() != leaves.method_26204()) continue;
                    if (this.plot.empty(x + dx, y + 1, z + dz)) this.plot.put(x + dx, y + 1, z + dz, snow);
                    // Only the topmost leaf in each column is considered, even when the cell above
                    // it is filled and gets no snow.
                    break;
                }
            }
        }
    }

    private void props() {
        // a tame tabby cat on the rug by the hearth
        final var cat = this.stage.add(new EntityNode(this.stage.level(), class_1299.field_16281));
        // The variant and flag are set only when the node's entity is a class_1451; the node is
        // still posed and tinted either way.
        if (cat.entity() instanceof final class_1451 c) {
            c.method_47842((class_6880) class_7923.field_41163.method_40290(class_7375.field_38711));
            c.method_16088(true);
        }
        cat.lookAtCursor(false).pickable(false);
        cat.at(-2.8F, 0F, -2.5F).yaw(-150F);
        cat.tint(-2056080);
    }

    private void rig() {
        // a warm key with a cool fill, then flickering points for the fire, lanterns and candles
        this.light.key(1.8F, 4.2F, 6.5F).keyColor(0.44F, 0.37F, 0.29F)
            .fill(1F, 0.35F, -0.4F, 0.07F, 0.10F, 0.19F)
            .ambientColor(0.100F, 0.085F, 0.080F)
            .rim(1F, 0.62F, 0.32F, 0.22F)
            .wrap(0.50F);

        // hearth pool: broad and warm, with a strong flicker
        final int fire = this.light.lamp(FIRE_X, 0.79999995F, -4.0F,
            2.1F, 0.95F, 0.36F, 8.5F);
        // lamp returns a handle that lampFlicker needs; the window and drawer lamps drop theirs
        // and stay steady.
        this.light.lampFlicker(fire, 0.42F);
        // lower ember red under the logs
        final int embers = this.light.lamp(FIRE_X, 0.15F, -3.4F,
            0.90F, 0.32F, 0.08F, 3.6F);
        // The embers flicker hardest (0.6), the lanterns least (0.06 to 0.08).
        this.light.lampFlicker(embers, 0.6F);

        // the lantern on the table
        final int lantern = this.light.lamp(3F, 1.5F, -3.6F, 0.95F, 0.66F, 0.34F, 4.8F);
        this.light.lampFlicker(lantern, 0.08F);
        // the hanging lantern
        final int hanging = this.light.lamp(-6F, 3.3F, 1F, 0.70F, 0.50F, 0.28F, 4.2F);
        this.light.lampFlicker(hanging, 0.06F);
        // the candles on the mantel
        final int candles = this.light.lamp(-3.5F, 3.4F, -2.6F, 0.50F, 0.33F, 0.16F, 3.0F);
        this.light.lampFlicker(candles, 0.25F);
        // cool light from outside the back window
        this.light.lamp(3.5F, 2.2F, -8.5F, 0.22F, 0.32F, 0.58F, 7.5F);

        // a dim warm pool in front of the drawers
        this.light.lamp(0F, 1.2F, -5F, 0.45F, 0.30F, 0.15F, 3.2F);

        // The post-process settings are chained onto finish after all lamps are set.
        this.finish.bloom(0.55F).vignette(0.42F).warmth(0.018F).contrast(1.08F).saturation(1.10F).grain(1.4F)
            // split tone: cool shadows, warm highlights
            .shadows(-0.004F, 0.002F, 0.018F)
            .highlights(0.020F, 0.008F, -0.01F);
    }

    /**
     * Particles, smoke and glows are stage nodes placed after the plot is done, so none of them
     * occupy block cells.
     */
    private void air() {
        // motes rising from the fire
        this.stage.add(new MotesNode(26, 1.3F, 2.2F, 0.9F, 0.035F, -520119748, 31L).rise(5.5F).sway(1.6F)).at(-3.5F, 0.2F, -4.0F);

        // smoke in the firebox
        this.stage.add(new SmokeNode(SmokeNode.Kind.COSY, 14, 7L)
            .rise(1.60F, 0.90F).spread(0.35F).wind(0F, -0.25F).size(0.40F, 1.0F).colors(-1328502648, 1080055888))
            .at(-3.5F, 0.75F, -4.9F);
        // smoke from the chimney top
        this.stage.add(new SmokeNode(SmokeNode.Kind.COSY, 26, 8L)
            .rise(7.0F, 0.7F).spread(0.90F).wind(0.45F, 0.12F).size(0.9F, 3.2F).colors(-1600546142, 5265512))
            .at(-3.5F, 9.7F, -5.5F);

        // falling snow over the whole scene
        final var snow = this.stage.add(new MotesNode(260, 30F, 12F, 16F, 0.06F, -386730241, 44L)
            .rise(-7F).sway(3.0F).additive(false));
        // The snow volume is centred at z=-15, behind the cabin over the trees, and its negative
        // rise makes the motes fall.
        snow.at(0F, 0F, -15F);

        // warm glows on the floor by the hearth and by the table
        this.stage.add(FxNode.glow(3.4F, 1191152186).fade(1.6F)).at(-2.9F, 0.012F, -2.6F);
        // Both glows sit just above floor height, one near the hearth and one near the table.
        this.stage.add(FxNode.glow(2.2F, 714060031).fade(1.8F)).at(3.5F, 0.012F, -4.6F);
    }
}
