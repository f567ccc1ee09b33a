/*
 * Calls VeinFinder.find directly on blocks placed around O, with VeinRules built from a fresh
 * VeinServerConfig that each test edits through a Consumer. The tests check the cells and order
 * each shape yields, the allow, deny and ore tag patterns, the pairing of deepslate and stone
 * ores, grouping logs by wood, and VeinPlanner's limits for tool wear, hunger and creative mode.
 * Each position found is compared as an offset from O, and after every test the area is set back
 * to air.
 */
package dev.galvimex.slate.veinminer.vein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.veinminer.Game;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules a vein is found by, scanned in the stand-in world's overworld. */
class VeinRulesTest {

    /**
     * clear() wipes 12 blocks in each direction around this point.
     */
    private static final BlockPos O = new BlockPos(500, 40, 500);
    private final ServerLevel level = Game.server().overworld();

    @AfterEach
    void clear() {
        Game.fill(level, O.offset(-12, -12, -12), O.offset(12, 12, 12), Blocks.AIR);
    }

    @Test
    void eachShapeScansItsOwnCells() {
        // Stone over x -3..3, y -6..6 and z -6..0, so O sits on its south face with room above,
        // below and to the north.
        Game.fill(level, O.offset(-3, -6, -6), O.offset(3, 6, 0), Blocks.STONE);
        VeinRules rules = rules(c -> {});
        // Mined on the south face, facing north: a tunnel runs north, its second block above when at the feet.
        assertCells(find(VeinShape.TUNNEL_1X2, Direction.SOUTH, false, O.getY(), rules, 4), 0, 0, 0, 0, 1, 0, 0, 0, -1, 0, 1, -1);
        // With the feet one below O, O is the upper block, so the pair's second cell is below it.
        assertCells(find(VeinShape.TUNNEL_1X2, Direction.SOUTH, false, O.getY() - 1, rules, 2), 0, 0, 0, 0, -1, 0);
        // The 3x3 square across the face gives 9 cells, well under the limit of 64.
        assertEquals(9, find(VeinShape.SQUARE_3X3, Direction.SOUTH, false, 0, rules, 64).size());
        // Index 9, the tenth cell, is the one straight behind O, so the whole first 3x3 slice
        // comes first.
        assertCells(find(VeinShape.TUNNEL_3X3, Direction.SOUTH, false, 0, rules, 64).positions.getLong(9), 0, 0, -1);
        // On the top face a column goes down; stairs looking up climb one a step.
        assertCells(find(VeinShape.COLUMN, Direction.UP, false, 0, rules, 3), 0, 0, 0, 0, -1, 0, 0, -2, 0);
        // Looking up, each step is three cells high and starts one higher, one block further
        // north.
        assertCells(find(VeinShape.STAIRCASE, Direction.SOUTH, true, 0, rules, 6), 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 1, -1, 0, 2, -1, 0, 3, -1);
        // A floor mined from above: the player's facing gives the section's sides.
        assertCells(find(VeinShape.TUNNEL_1X2, Direction.UP, false, 0, rules, 2), 0, 0, 0, 0, 0, -1);
        // Taken nearest first: the 19 blocks within two steps of the origin (it sits on the stone's south face).
        VeinFinder.Result flood = find(VeinShape.SHAPELESS, Direction.UP, false, 0, rules, 19);
        // truncated is set because stone remained beyond the limit.
        assertTrue(flood.truncated);
        for (int i = 0; i < flood.size(); i++) {
            BlockPos p = BlockPos.of(flood.get(i));
            assertTrue(Math.abs(p.getX() - O.getX()) + Math.abs(p.getY() - O.getY()) + Math.abs(p.getZ() - O.getZ()) <= 2);
        }
        // With the column shape disabled, the finder gives SHAPE_OFF as its reason.
        assertEquals(VeinFinder.Reason.SHAPE_OFF, find(VeinShape.COLUMN, Direction.UP, false, 0,
                rules(c -> c.shapes.column = false), 64).reason);
    }

    @Test
    void allowDenyAndOreTagPatterns() {
        // Iron ore at O, then deepslate iron ore and coal ore to the north.
        put(0, Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.COAL_ORE);
        // Denying the iron_ores tag denies the origin block itself.
        assertEquals(VeinFinder.Reason.DENIED, shapeless(rules(c -> c.deny.add("#minecraft:iron_ores"))).reason);
        // An allow list that does not name iron ore denies it as well.
        assertEquals(VeinFinder.Reason.DENIED, shapeless(rules(c -> c.allow.add("minecraft:coal_ore"))).reason);
        // With deepslate pairing off and deepslate iron denied, the vein is the origin alone.
        assertEquals(1, shapeless(rules(c -> { c.deepslateOres = false; c.deny.add("minecraft:deepslate_iron_ore"); })).size());
        // A tag family links the ores of one tag, not those of another.
        assertEquals(2, shapeless(rules(c -> { c.deepslateOres = false; c.oreTags = list("minecraft:*_ores"); })).size());
        // Coal ores is a different tag, so the iron ore joins nothing and the size is 1.
        assertEquals(1, shapeless(rules(c -> { c.deepslateOres = false; c.oreTags = list("minecraft:coal_ores"); })).size());
        // The upper-case namespace in the pattern still matches the c: ids.
        VeinRules.TagPattern family = VeinRules.TagPattern.parse("#C:ores/*");
        assertTrue(family.matches(ResourceLocation.parse("c:ores/iron")));
        // The wildcard needs at least one character, so c:ores/ does not match.
        assertFalse(family.matches(ResourceLocation.parse("c:ores/")));
        // Two wildcards, or an empty namespace, each parse to null.
        assertNull(VeinRules.TagPattern.parse("c:*ores*"));
        assertNull(VeinRules.TagPattern.parse(":ores"));
    }

    @Test
    void deepslateOresPairWithTheirStoneOre() {
        // Deepslate iron ore at O, with stone iron ore to its north.
        put(0, Blocks.DEEPSLATE_IRON_ORE, Blocks.IRON_ORE);
        // Clearing the ore tags leaves only the deepslate pairing to join the two ores.
        VeinFinder.Result paired = shapeless(rules(c -> c.oreTags.clear()));
        assertEquals(2, paired.size());
        assertEquals(1, shapeless(rules(c -> { c.oreTags.clear(); c.deepslateOres = false; })).size());
    }

    @Test
    void logsGoByWood() {
        // Oak log, oak wood, stripped oak log and birch log, in a row.
        put(0, Blocks.OAK_LOG, Blocks.OAK_WOOD, Blocks.STRIPPED_OAK_LOG, Blocks.BIRCH_LOG);
        // The three oak blocks join and the birch log does not.
        assertEquals(3, shapeless(rules(c -> {})).size());
        // With wood grouping off, only the origin log is taken.
        assertEquals(1, shapeless(rules(c -> c.logsByWood = false)).size());
        // The wood comes from the name with stripped_ and the block suffix removed; with nothing
        // before _log, the result is null.
        assertEquals("crimson", VeinRules.wood("stripped_crimson_stem"));
        assertNull(VeinRules.wood("_log"));
    }

    @Test
    void limitsSpareTheToolAndTheHungry() {
        // Acts on Dev; the held item, food and game mode are put back in finally.
        ServerPlayer player = Game.dev();
        VeinRules rules = rules(c -> {});
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // Ten uses left.
        pick.setDamageValue(pick.getMaxDamage() - 10);
        player.getInventory().setItem(player.getInventory().selected, pick);
        try {
            // Ten uses cap the vein at 9, which keeps one use on the tool.
            assertEquals(9, VeinPlanner.limit(player, rules));
            assertTrue(VeinPlanner.toolWorn(player, rules));
            // Without the tool stop, the default cap of 64 applies.
            assertEquals(64, VeinPlanner.limit(player, rules(c -> c.stopBeforeToolBreaks = false)));
            player.getFoodData().setFoodLevel(0);
            // At food level 0 only the origin block is allowed, so the limit is 1.
            assertEquals(1, VeinPlanner.limit(player, rules));
            // With no exhaustion per block, hunger no longer limits, and the tool's 9 applies.
            assertEquals(9, VeinPlanner.limit(player, rules(c -> c.exhaustionPerBlock = 0)));
            Game.in("/gamemode creative");
            // Creative mode lifts both limits up to the cap.
            assertEquals(64, VeinPlanner.limit(player, rules));
            assertNull(VeinPlanner.harvest(player, rules));
        } finally {
            Game.in("/gamemode survival");
            player.getFoodData().setFoodLevel(20);
            player.getInventory().clearContent();
        }
    }

    private void put(int x, Block... row) {
        // Places the blocks in a line running north from O in column x (z 0, -1, -2 and on), with
        // flag 3.
        for (int i = 0; i < row.length; i++) level.setBlock(O.offset(x, 0, -i), row[i].defaultBlockState(), 3);
    }

    private VeinFinder.Result shapeless(VeinRules rules) {
        return find(VeinShape.SHAPELESS, Direction.UP, false, 0, rules, 64);
    }

    private VeinFinder.Result find(VeinShape shape, Direction face, boolean up, int feet, VeinRules rules, int limit) {
        // The player always faces north here; the face, the looking-up flag and the feet height
        // come from the caller, and a fresh Result is filled each time.
        return VeinFinder.find(level, O, level.getBlockState(O), shape,
                new VeinFinder.Context(face, Direction.NORTH, up, feet, false), rules, null, limit, new VeinFinder.Result());
    }

    /** The result holds exactly these offsets from the origin, in order. */
    private static void assertCells(VeinFinder.Result r, int... xyz) {
        // Three ints per cell; the sizes must match before the cells are compared in order.
        assertEquals(xyz.length / 3, r.size());
        for (int i = 0; i < r.size(); i++) assertCells(r.get(i), xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
    }

    private static void assertCells(long packed, int x, int y, int z) {
        // Compared as BlockPos values, so a failure shows coordinates rather than packed longs.
        assertEquals(O.offset(x, y, z), BlockPos.of(packed));
    }

    private static List<String> list(String... entries) {
        // An ArrayList copy, so the config can still change the list after it is assigned.
        return new ArrayList<>(List.of(entries));
    }

    private static VeinRules rules(Consumer<VeinServerConfig> change) {
        // A default config on each call, with the change applied before sanitize, so edited values
        // pass through the same sanitize step as the rest of the config.
        VeinServerConfig c = new VeinServerConfig();
        change.accept(c);
        return VeinRules.of(c.sanitize());
    }
}
