package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.ItemNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3532;

/// The wizard's library: a long hall of bookshelves and stained glass leads
/// to a study where enchanted books circle above the enchanting table,
/// alchemy brews on the desk, candles float in the gloom and violet motes
/// drift upward.
final class LibrarySet extends TitleSet {

    // the enchanting table's position
    private static final int TABLE_X = -3, TABLE_Z = -4;
    private Plot plot;
    // the back wall's z and the ceiling height
    private static final int BACK = -40, CEILING = 10;

    @Override public int pool() { return 0x2AFF_D6A0; }
    @Override public int dust() { return 0x40E6_C8FF; }

    @Override protected void dress() {
        // The plot spans x -12..12, y -2..11, z -44..14, enclosing the back wall at z -40 and the
        // front wall at z 14 with margin.
        plot = new Plot(stage, -12, -2, -44, 12, 11, 14);
        room();
        hall();
        enchanting();
        desk();
        shelves();
        // Blocks are placed only up to here; the nodes and lights below do not depend on the plot,
        // so they come after it is done.
        plot.done(stage);

        magic();
        candles();
        rig();
    }

    // ==== the room ========================================================

    /// The room shell: deepslate ground, a scattered plank floor, paneled
    /// walls with log posts, the ceiling with its crossbeams, low bookshelves
    /// near the front and the rugs in the middle.
    private void room() {
        plot.fill(-12, -2, -44, 12, -2, 14, Pick.of("deepslate"));
        // Scatters at 14% density over the deepslate, one layer above it, leaving the gaps to show
        // the ground.
        plot.scatter(-8, -1, BACK, 8, -1, 13, rnd, 0.14f,
                Pick.of("dark_oak_planks"), Pick.of("stripped_dark_oak_wood"));
        var panel = Pick.of("dark_oak_planks");
        var post = Pick.of("dark_oak_log[axis=y]");
        var base = Pick.of("polished_deepslate");
        // side walls and the front wall (z 14), with log posts every four blocks
        for (int y = 0; y < CEILING; y++) {
            // The lowest course of each wall is polished deepslate as a skirting; every course
            // above is planks.
            plot.fill(-8, y, BACK + 1, -8, y, 13, y == 0 ? base : panel);
            plot.fill(8, y, BACK + 1, 8, y, 13, y == 0 ? base : panel);
            plot.fill(-8, y, 14, 8, y, 14, y == 0 ? base : panel);
        }
        // z runs -37, -33, ... 11, so the posts and crossbeams sit on the same four-block rhythm
        // the hall shelves skip.
        for (int z = BACK + 3; z <= 13; z += 4) {
            plot.fill(-8, 0, z, -8, 9, z, post);
            plot.fill(8, 0, z, 8, 9, z, post);
        }
        // ceiling and crossbeams
        plot.fill(-8, 10, BACK, 8, 10, 14, panel);
        for (int z = BACK + 3; z <= 13; z += 4)
            plot.fill(-7, 9, z, 7, 9, z, Pick.of("dark_oak_log[axis=x]"));
        var shelf = Pick.of("bookshelf");
        for (int z = 2; z <= 12; z++)
            if (Math.floorMod(z + 3, 4) != 0) {
                plot.fill(-7, 0, z, -7, 3, z, shelf);
                plot.fill(7, 0, z, 7, 3, z, shelf);
            }
        // rugs in the middle of the room
        plot.fill(-3, 0, -2, 3, 0, 2, Pick.of("black_carpet"));
        plot.fill(-2, 0, -1, 2, 0, 1, Pick.of("purple_carpet"));
    }

    /// The hall: tall shelf walls with upper shelves above slab balconies,
    /// a rug down the middle, the stained-glass back wall, and lecterns with
    /// hanging lanterns along the way.
    private void hall() {
        var shelf = Pick.of("bookshelf");
        var panel = Pick.of("dark_oak_planks");
        // tall shelf walls with the upper shelves
        for (int z = BACK + 1; z <= -8; z++) {
            // Leaves the post columns (z -37, -33, ... -9) free of shelves, matching the post
            // spacing in room().
            if (Math.floorMod(z - (BACK + 3), 4) == 0) continue;
            plot.fill(-7, 0, z, -7, 3, z, shelf);
            plot.fill(7, 0, z, 7, 3, z, shelf);
            plot.fill(-7, 5, z, -7, 8, z, shelf);
            plot.fill(7, 5, z, 7, 8, z, shelf);
        }
        // balcony slabs and fence rails between the shelf rows
        plot.fill(-7, 4, BACK + 1, -6, 4, -8, Pick.of("dark_oak_slab[type=top]"));
        plot.fill(6, 4, BACK + 1, 7, 4, -8, Pick.of("dark_oak_slab[type=top]"));
        plot.fill(-6, 5, BACK + 1, -6, 5, -8, Pick.of("dark_oak_fence"));
        plot.fill(6, 5, BACK + 1, 6, 5, -8, Pick.of("dark_oak_fence"));
        // the rug down the hall
        plot.fill(-2, 0, BACK + 2, 2, 0, -7, Pick.of("black_carpet"));
        plot.fill(-1, 0, BACK + 2, 1, 0, -7, Pick.of("purple_carpet"));
        // back wall with its stained glass and log beams
        for (int y = 0; y < CEILING; y++) plot.fill(-8, y, BACK, 8, y, BACK,
                y == 0 ? Pick.of("polished_deepslate") : panel);
        // The magenta pane is placed after the purple one, so it overwrites the centre of the
        // purple window.
        plot.fill(-3, 2, BACK, 3, 8, BACK, Pick.of("purple_stained_glass_pane[east=true,west=true]"));
        plot.fill(-1, 3, BACK, 1, 7, BACK, Pick.of("magenta_stained_glass_pane[east=true,west=true]"));
        plot.fill(-4, 1, BACK, 4, 1, BACK, Pick.of("dark_oak_log[axis=x]"));
        plot.fill(-4, 9, BACK, 4, 9, BACK, Pick.of("dark_oak_log[axis=x]"));
        // lecterns and hanging lanterns along the hall
        for (int z = -14; z >= -34; z -= 8) {
            plot.put(-4, 0, z, Pick.of("lectern[facing=east,has_book=true,powered=false]"));
            plot.put(4, 0, z - 4, Pick.of("lectern[facing=west,has_book=true,powered=false]"));
            // Chain lengths are minimums; hang() still extends each chain up to just below the
            // ceiling.
            hang(-3, 6, z - 2, 3);
            hang(3, 7, z - 6, 2);
        }
    }

    /// The enchanting corner: the table on a polished deepslate dais,
    /// bookshelves around it, and amethyst and candle clusters.
    private void enchanting() {
        // the dais floor around the table
        plot.fill(-5, -1, -6, -1, -1, -3, Pick.of("polished_deepslate"));
        // Matches TABLE_X and TABLE_Z, which the magic and lighting are centred on.
        plot.put(-3, 0, -4, Pick.of("enchanting_table"));
        var shelf = Pick.of("bookshelf");
        plot.fill(-5, 0, -6, -1, 1, -6, shelf);
        plot.fill(-5, 0, -5, -5, 1, -3, shelf);
        plot.put(-1, 0, -5, shelf);
        // amethyst, candles and a book stack on and around the shelves
        plot.put(-5, 2, -6, Pick.of("amethyst_cluster[facing=up]"));
        plot.put(-4, 2, -6, Pick.of("purple_candle[candles=3,lit=true]"));
        plot.put(-3, 2, -6, "dustydecorations:book_stack[facing=south]", "large_amethyst_bud[facing=up]");
        plot.put(-2, 2, -6, Pick.of("amethyst_cluster[facing=up]"));
        plot.put(-1, 2, -6, Pick.of("white_candle[candles=2,lit=true]"));
        plot.put(-5, 2, -4, Pick.of("candle[candles=4,lit=true]"));
        plot.put(-5, 2, -3, Pick.of("medium_amethyst_bud[facing=up]"));
        plot.put(-1, 1, -5, Pick.of("purple_candle[candles=1,lit=true]"));
        plot.put(-4, 0, -3, Pick.of("small_amethyst_bud[facing=up]"));
        plot.put(-2, 0, -5, Pick.of("amethyst_cluster[facing=up]"));
    }

    /// The desk: a dark-oak table with a brewing stand and quill, a lectern,
    /// a chair, a globe, a cauldron and scattered papers.
    private void desk() {
        plot.fill(3, 0, -4, 4, 0, -4, Pick.of(
                "adorn:dark_oak_table",
                "another_furniture:dark_oak_table[facing=north,leg_1=true,leg_2=true,leg_3=true,leg_4=true]",
                "dark_oak_fence"));
        // a vanilla table slab when no furnishing pack is loaded
        if (!Pick.has("adorn:dark_oak_table") && !Pick.has("another_furniture:dark_oak_table"))
            plot.fill(3, 0, -4, 4, 0, -4, Pick.of("dark_oak_slab[type=top]"));
        plot.put(3, 1, -4, Pick.of("brewing_stand[has_bottle_0=true,has_bottle_1=false,has_bottle_2=true]"));
        plot.put(4, 1, -4, "dustydecorations:ink_and_quill[facing=south]", "white_candle[candles=3,lit=true]");
        plot.put(2, 0, -4, Pick.of("lectern[facing=east,has_book=true,powered=false]"));
        plot.put(3, 0, -3, "another_furniture:dark_oak_chair[facing=north,tucked=false,variant=1]",
                "adorn:dark_oak_chair[facing=north,half=lower]",
                "dark_oak_stairs[facing=south,half=bottom,shape=straight]");
        // a globe, or a flower pot without the pack
        plot.put(5, 0, -3, "dustydecorations:vintage_globe[facing=west]",
                "dustydecorations:globe[facing=west]", "flower_pot");
        plot.put(4, 0, -2, Pick.of("water_cauldron[level=2]"));
        // Falls back to air, so the papers simply disappear without the pack.
        plot.put(2, 1, -5, "dustydecorations:scattered_papers[facing=south]", "air");
        plot.put(5, 1, -4, Pick.of("candle[candles=2,lit=true]"));
    }

    /// The shelves behind the desk and the table: bookshelf walls with a few
    /// chiseled shelves, a ladder, a skull and books on top, a row of
    /// drawers, and lanterns on chains.
    private void shelves() {
        var shelf = Pick.of("bookshelf");
        // chiseled shelves set into the bookshelf walls
        String top = "chiseled_bookshelf[facing=south,slot_0_occupied=true,slot_1_occupied=true,slot_2_occupied=true,slot_3_occupied=false,slot_4_occupied=true,slot_5_occupied=true]";
        String mid = "chiseled_bookshelf[facing=south,slot_0_occupied=false,slot_1_occupied=true,slot_2_occupied=true,slot_3_occupied=true,slot_4_occupied=false,slot_5_occupied=true]";
        // The chiseled shelves below must follow this fill, or the wall would overwrite them.
        plot.fill(3, 0, -6, 7, 3, -6, shelf);
        plot.put(4, 1, -6, Pick.of(top));
        plot.put(6, 2, -6, Pick.of(mid));
        plot.put(3, 3, -6, Pick.of(top));
        // a ladder up the shelf wall
        plot.fill(5, 0, -5, 5, 3, -5, Pick.of("ladder[facing=south]"));
        plot.fill(-7, 0, -6, -6, 3, -6, shelf);
        plot.put(-7, 2, -6, Pick.of(mid));
        // the side wall shelves with a skull and books on top
        plot.fill(-7, 0, -5, -7, 2, -2, shelf);
        plot.put(-7, 1, -3, Pick.of(top));
        plot.put(-7, 3, -4, Pick.of("skeleton_skull[rotation=4]"));
        plot.put(-7, 3, -2, "dustydecorations:books[facing=east]", "candle[candles=1,lit=true]");
        // a book stack and amethyst on top of the shelves
        plot.put(7, 4, -6, "dustydecorations:book_stack[facing=south]", "amethyst_cluster[facing=up]");
        plot.put(4, 4, -6, Pick.of("amethyst_cluster[facing=up]"));
        // a row of drawers with a book stack and jars
        plot.fill(-1, 0, -6, 1, 0, -6, Pick.of(
                "adorn:dark_oak_drawer[facing=south]",
                "another_furniture:dark_oak_drawer[facing=south,open=false]", "dark_oak_planks"));
        plot.put(-1, 1, -6, "dustydecorations:book_stack[facing=south]", "air");
        plot.put(1, 1, -6, "dustydecorations:jars[amount=3]", "air");
        // lanterns hanging on chains
        hang(-4, 2, -5, 2);
        hang(4, 1, -5, 3);
        hang(6, 3, 1, 1);
    }

    /// A soul lantern with a chain above it, filling empty blocks up to the
    /// ceiling and at least `chain` blocks high.
    private void hang(int x, int y, int z, int chain) {
        plot.put(x, y, z, Pick.of("soul_lantern[hanging=true]"));
        for (int i = 1; y + i <= Math.max(y + chain, CEILING - 1); i++)
            if (plot.empty(x, y + i, z)) plot.put(x, y + i, z, Pick.of("chain[axis=y]"));
    }

    // ==== magic ===========================================================

    /// Three enchanted books circling above the enchanting table, sparkles
    /// and rising motes around it, a violet glow on the floor, and slow
    /// motes over the desk.
    private void magic() {
        var ring = stage.add(new PivotNode());
        ring.at(TABLE_X, 1.55f, TABLE_Z);
        // Spinning stops when the theme turns motion off; the books then hold still.
        ring.spin(Theme.current().motion() > 0 ? 22f : 0f);
        for (int i = 0; i < 3; i++) {
            // Spaces three books 120 degrees apart on a radius of 0.95, each 0.08 higher than the
            // last.
            float yaw = i / 3f * 6.2831855f;
            var book = stage.add(new ItemNode(new class_1799(class_1802.field_8598)));
            book.size(0.42f).bob(0.05f).pickable(false);
            book.at(class_3532.method_15374(yaw) * 0.95f, -0.20f + i * 0.08f, class_3532.method_15362(yaw) * 0.95f)
                    .yaw(yaw * 57.295776f + 90f).attachTo(ring);
            book.tint(0xFFC8B8E8);
        }
        // The fixed seeds (17, 18, 19) keep the particle layouts the same on every launch.
        stage.add(FxNode.sparkles(46, 3.4f, 2.4f, 3.2f, 0.05f, 0xFFC9A8FF, 17L))
                .at(TABLE_X, 1.20f, TABLE_Z - 0.4f);
        stage.add(new MotesNode(36, 4f, 3f, 3.5f, 0.03f, 0xB0A870FF, 18L)
                .rise(1.8f).sway(1.4f)).at(TABLE_X, 0.1f, TABLE_Z);
        stage.add(FxNode.glow(2.8f, 0x46A060FF).fade(1.7f)).at(TABLE_X, 0.012f, TABLE_Z + 0.4f);
        stage.add(new MotesNode(30, 8f, 3f, 5f, 0.025f, 0x60FFD7A0, 19L).rise(0.5f))
                .at(2f, 0.3f, TABLE_Z);
    }

    // ==== candles =========================================================

    /// Floating candles around the study and down the hall, each bobbing
    /// gently in place.
    private void candles() {
        float[][] at = {
                {-2.6f, 2.3f, -3.6f}, {-3.7f, 2.0f, -2.4f},
                {-4.4f, 2.5f, -5.2f}, {2.8f, 2.4f, -4.4f},
                {3.9f, 2.1f, -2.8f}, {4.6f, 2.6f, -5.6f},
                {-5.0f, 2.9f, -1.5f}, {5.2f, 2.95f, -1.2f},
                {-2.9f, 3.4f, -6.0f}, {-1.8f, 4.2f, -11f},
                {2.2f, 4.8f, -15f}, {-2.6f, 5.4f, -20f},
                {1.4f, 4.6f, -24f}, {-1.2f, 5.8f, -29f},
                {2.6f, 5.2f, -33f}, {0.2f, 6.2f, -36f},
        };
        var kinds = new String[] {
                "candle[candles=1,lit=true]", "white_candle[candles=1,lit=true]",
                "candle[candles=1,lit=true]",
        };
        for (int i = 0; i < at.length; i++) {
            // Each candle gets its own one-block node so it can float freely on its own pivot.
            var one = new BlocksNode(stage.level(), 1, 1, 1);
            // Cycles through the three kinds by index, so every third candle is white.
            one.put(0, 0, 0, Pick.of(kinds[i % kinds.length]));
            one.done().softLit(true);
            stage.add(one);
            // each candle drifts slowly on its own phase
            var drift = stage.add(new PivotNode());
            float x = at[i][0], y = at[i][1], z = at[i][2];
            float phase = i * 1.3f;
            drift.at(x, y, z);
            // Offsets by half a block so the pivot sits at the centre of the candle block.
            one.at(-0.5f, 0, -0.5f).attachTo(drift);
            drift.onFrame(ctx -> {
                // With motion off, t stays 0, so each candle rests at its phase offset rather than
                // at its listed point.
                float t = Theme.current().motion() > 0 ? ctx.seconds() : 0f;
                // The three axes use different rates so the sway never repeats in a simple loop;
                // the amplitude is at most 0.07 blocks.
                drift.at(x + class_3532.method_15374(t * 0.31f + phase) * 0.05f,
                        y + class_3532.method_15374(t * 0.70f + phase) * 0.07f,
                        z + class_3532.method_15362(t * 0.27f + phase) * 0.05f);
            });
        }
    }

    // ==== lighting ========================================================

    /// The lighting: a cool violet key, fill and rim, flickering lamps around
    /// the table and the desk, warm lamps at the front and down the hall,
    /// violet light from the back wall, and the colour grade.
    private void rig() {
        light.key(2.0f, 4.4f, 6.4f).keyColor(0.35f, 0.32f, 0.41f)
                .fill(-1.0f, 0.4f, 0.2f, 0.05f, 0.11f, 0.14f)
                .ambientColor(0.085f, 0.07f, 0.11f)
                .rim(0.78f, 0.58f, 1.0f, 0.26f).wrap(0.5f);
        // warm and violet pools around the enchanting table and the desk
        int table = light.lamp(TABLE_X, 1.3f, -3.4f, 0.95f, 0.45f, 1.45f, 6f);
        light.lampFlicker(table, 0.12f);
        int bench = light.lamp(3.6f, 1.6f, -3.4f, 1.1f, 0.72f, 0.36f, 4.2f);
        light.lampFlicker(bench, 0.22f);
        int hall = light.lamp(-2.6f, 2.4f, -2.6f, 0.8f, 0.55f, 0.28f, 4.5f);
        light.lampFlicker(hall, 0.20f);
        light.lamp(TABLE_X - 1, 2.3f, TABLE_Z - 0.6f, 0.25f, 0.70f, 0.80f, 4f);
        light.lamp(TABLE_X + 7, 1.3f, TABLE_Z - 0.6f, 0.25f, 0.70f, 0.80f, 4f);
        light.lamp(TABLE_X - 2, 2.4f, TABLE_Z - 1f, 0.60f, 0.30f, 0.90f, 4f);
        // a warm light at the front of the room
        int front = light.lamp(0f, 2.6f, 2.6f, 0.70f, 0.52f, 0.34f, 7.5f);
        light.lampFlicker(front, 0.08f);
        // two lamps down the hall
        int bay = light.lamp(-2.5f, 2.6f, -16f, 0.85f, 0.60f, 0.34f, 9f);
        light.lampFlicker(bay, 0.15f);
        int bend = light.lamp(2.5f, 2.6f, -28f, 0.80f, 0.56f, 0.32f, 9f);
        light.lampFlicker(bend, 0.15f);
        // violet light from the stained glass at the back wall
        light.lamp(0f, 5.0f, BACK + 2.5f, 0.55f, 0.45f, 0.95f, 16f);
        finish.bloom(0.60f).vignette(0.46f).warmth(0.004f).contrast(1.08f).saturation(1.14f)
                .grain(1.5f).shadows(0.006f, -0.004f, 0.022f).highlights(0.020f, 0.012f, -0.006f);
    }
}
