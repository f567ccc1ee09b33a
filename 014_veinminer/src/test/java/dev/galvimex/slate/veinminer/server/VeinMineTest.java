/*
 * Runs veinmining end to end for a survival miner. Each test places blocks near O, arms a shape,
 * breaks or right-clicks through Game or the use helper, runs server ticks, and then counts blocks
 * and item entities. The tests cover the count for each shape, the three drop modes, stopping
 * before the tool breaks or when food runs out, harvesting and replanting crops, and axe, hoe and
 * shovel use spread over a group. setUp resets the miner's place, inventory, food and captured
 * messages. tearDown clears the 7 by 6 by 12 box, discards drops and sets the drop mode back to
 * FIRST_BLOCK.
 */
package dev.galvimex.slate.veinminer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.veinminer.Game;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A survival player breaking and right-clicking with the module's hooks in place (as its mixins put them), in a
 * level where its drop hook is joined; the server's ticks run the veins.
 */
class VeinMineTest {

    /**
     * Origin of every test's blocks; count() and tearDown cover x -3..3, y -3..2 and z -8..3
     * around it, so anything placed outside that box is neither counted nor cleared.
     */
    private static final BlockPos O = new BlockPos(0, 10, 0);

    private ServerPlayer miner;
    private ServerLevel level;

    @BeforeEach
    void setUp() {
        miner = Game.miner();
        level = miner.serverLevel();
        // Feet at y 10 and z 4.5, south of O; a yaw of 180 faces north, toward O and the blocks
        // behind it at negative z.
        miner.moveTo(0.5, 10, 4.5, 180, 0);
        miner.getInventory().clearContent();
        miner.getFoodData().setFoodLevel(20);
        // Clears whatever the miner received in earlier tests.
        Game.MINER_GOT.clear();
    }

    @AfterEach
    void tearDown() {
        Game.fill(level, O.offset(-3, -3, -8), O.offset(3, 2, 3), Blocks.AIR);
        for (ItemEntity item : drops()) item.discard();
        // Tests may change the drop mode, so FIRST_BLOCK is put back by name, the form the config
        // stores.
        VeinServerConfig.edit(c -> c.drops = VeinServerConfig.Drops.FIRST_BLOCK.name());
    }

    @Test
    void veinminesEachShapeFromTheBreak() {
        // A 3 wide, 4 high, 8 deep block of stone north of the player, mined on its south face at foot level.
        Map<VeinShape, Integer> broken = Map.of(VeinShape.SHAPELESS, 64, VeinShape.TUNNEL_1X2, 16,
                VeinShape.TUNNEL_3X3, 64, VeinShape.SQUARE_3X3, 9, VeinShape.STAIRCASE, 6, VeinShape.COLUMN, 3);
        // The stone spans x -1..1, y -2..1 and z -7..0, which is 3*4*8 = 96 blocks; shapeless and
        // tunnel_3x3 stop at the cap of 64, and the others take the counts in the map.
        for (VeinShape shape : VeinShape.all()) {
            // Filled again for each shape, so every shape starts from the full 96 blocks.
            Game.fill(level, O.offset(-1, -2, -7), O.offset(1, 1, 0), Blocks.STONE);
            // A fresh undamaged pickaxe each time, so wear from one shape does not cap the next.
            hold(Items.IRON_PICKAXE, 0);
            Game.arm(miner, shape);
            assertTrue(Game.breakBlock(miner, O, Direction.SOUTH));
            // The vein breaks over several ticks; 64 blocks at 16 a tick need four, and five ticks
            // leave room to spare.
            Game.in("tick 5");
            // Broken blocks are 96 minus the stone that is left; the shape id names the failing
            // case.
            assertEquals(broken.get(shape), 96 - count(Blocks.STONE), shape.id());
        }
    }

    @Test
    void dropModesMoveTheVeinsDrops() {
        for (VeinServerConfig.Drops mode : VeinServerConfig.Drops.values()) {
            VeinServerConfig.edit(c -> c.drops = mode.name());
            // Three coal ores in a row, running north from O.
            Game.fill(level, O, O.offset(0, 0, -2), Blocks.COAL_ORE);
            hold(Items.IRON_PICKAXE, 0);
            Game.arm(miner, VeinShape.SHAPELESS);
            Game.breakBlock(miner, O, Direction.SOUTH);
            Game.in("tick 2");
            List<ItemEntity> drops = drops();
            switch (mode) {
                // INVENTORY: nothing lies on the ground and three of the block's items are
                // carried.
                case INVENTORY -> {
                    assertEquals(0, drops.size());
                    assertEquals(3, carried(Blocks.COAL_ORE.asItem()));
                }
                // FIRST_BLOCK: three item entities, all gathered at O, the block that was broken
                // first.
                case FIRST_BLOCK -> {
                    assertEquals(3, drops.size());
                    drops.forEach(d -> assertTrue(d.blockPosition().equals(O), d.toString()));
                }
                // IN_PLACE: each drop stays where its block was, which gives three distinct
                // positions.
                case IN_PLACE -> assertEquals(3, drops.stream().map(ItemEntity::blockPosition).distinct().count());
            }
            // Cleared so the next mode starts with nothing on the ground or in the inventory.
            drops.forEach(ItemEntity::discard);
            miner.getInventory().clearContent();
        }
    }

    @Test
    void stopsBeforeTheToolBreaks() {
        // Six coal ores running north from O.
        Game.fill(level, O, O.offset(0, 0, -5), Blocks.COAL_ORE);
        // Damage set to the maximum minus 4 leaves four uses.
        hold(Items.IRON_PICKAXE, Items.IRON_PICKAXE.getMaxDamage() - 4);
        Game.arm(miner, VeinShape.SHAPELESS);
        Game.breakBlock(miner, O, Direction.SOUTH);
        Game.in("tick 2");
        // Four uses left: three blocks, and the pickaxe keeps its last use.
        assertEquals(3, 6 - count(Blocks.COAL_ORE));
        assertEquals(1, miner.getMainHandItem().getMaxDamage() - miner.getMainHandItem().getDamageValue());
    }

    @Test
    void stopsWhenThePlayerGoesHungry() {
        Game.fill(level, O, O.offset(0, 0, -5), Blocks.COAL_ORE);
        hold(Items.IRON_PICKAXE, 0);
        FoodData food = miner.getFoodData();
        food.setFoodLevel(1);
        food.setSaturation(0);
        // Food 1, no saturation and exhaustion 3.95, just under the 4.0 at which vanilla food data
        // takes a point, so the first exhaustion the vein adds costs the last food point.
        food.setExhaustion(3.95F);
        Game.arm(miner, VeinShape.SHAPELESS);
        Game.breakBlock(miner, O, Direction.SOUTH);
        Game.in("tick 2");
        // The second block uses up the last food, so the third is not broken.
        assertEquals(2, 6 - count(Blocks.COAL_ORE));
        // The action bar gives the reason for the stop and the count reached.
        assertEquals(List.of("Veinmining stopped after 2 blocks: you are too hungry."), Game.minerActionBar());
        // With no food left only the block itself breaks.
        Game.breakBlock(miner, O.offset(0, 0, -2), Direction.SOUTH);
        Game.in("tick 2");
        // Two from the first break plus this single block makes three.
        assertEquals(3, 6 - count(Blocks.COAL_ORE));
    }

    @Test
    void rightClickHarvestsAndReplantsTheField() {
        // A 3x3 bed of farmland one block below O.
        Game.fill(level, O.offset(-1, -1, -1), O.offset(1, -1, 1), Blocks.FARMLAND);
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                level.setBlock(O.offset(x, 0, z), wheat.getStateForAge(x == 1 && z == 1 ? 3 : 7), 3);
        Game.arm(miner, VeinShape.SHAPELESS);
        // HANDLED means the module took the whole click, so use() skips the vanilla use.
        assertSame(VeinExtras.HANDLED, use(O));
        // Only wheat back at age 0 counts as replanted.
        int planted = 0;
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (level.getBlockState(O.offset(x, 0, z)) == wheat.getStateForAge(0)) planted++;
        // The seeds came out of the drops (the player had none); the young crop was left.
        assertEquals(8, planted);
        assertEquals(3, wheat.getAge(level.getBlockState(O.offset(1, 0, 1))));
        // The wheat items on the ground add up to 8, one for each ripe plant.
        assertEquals(8, drops().stream().filter(d -> d.getItem().is(Items.WHEAT)).mapToInt(d -> d.getItem().getCount()).sum());
    }

    @Test
    void axeHoeAndShovelRepeatOnTheGroup() {
        // Armed once; the shape holds for all three tools.
        Game.arm(miner, VeinShape.SHAPELESS);
        Game.fill(level, O, O.offset(0, 2, 0), Blocks.OAK_LOG);
        hold(Items.IRON_AXE, 0);
        // The axe strips all three stacked logs.
        use(O);
        assertEquals(3, count(Blocks.STRIPPED_OAK_LOG));
        // A 3x3 of grass two below O, with the hoe used on its centre.
        Game.fill(level, O.offset(-1, -2, -1), O.offset(1, -2, 1), Blocks.GRASS_BLOCK);
        hold(Items.IRON_HOE, 0);
        use(O.offset(0, -2, 0));
        assertEquals(9, count(Blocks.FARMLAND));
        // Two dirt blocks at x 2..3, with the shovel used on the first one.
        Game.fill(level, O.offset(2, -2, 2), O.offset(3, -2, 2), Blocks.DIRT);
        hold(Items.IRON_SHOVEL, 0);
        use(O.offset(2, -2, 2));
        assertEquals(2, count(Blocks.DIRT_PATH));
    }

    /** A right click with the main hand on the block's top, with the module's use hooks as its mixin puts them. */
    private VeinExtras.Use use(BlockPos pos) {
        ItemStack held = miner.getMainHandItem();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        // before runs ahead of the vanilla use and returns HANDLED, null, or a Use to be finished
        // once the vanilla use is done.
        VeinExtras.Use use = VeinExtras.before(miner, level, held, InteractionHand.MAIN_HAND, hit);
        // The vanilla useItemOn runs only when the module did not handle the click.
        if (use != VeinExtras.HANDLED) {
            InteractionResult result = miner.gameMode.useItemOn(miner, level, held, InteractionHand.MAIN_HAND, hit);
            // A non-null Use gets the vanilla result through after().
            if (use != null) VeinExtras.after(use, result);
        }
        return use;
    }

    /**
     * Replaces the selected hotbar slot with a fresh stack of the item at the given damage; 0
     * gives a new tool.
     */
    private void hold(Item item, int damage) {
        ItemStack stack = new ItemStack(item);
        stack.setDamageValue(damage);
        miner.getInventory().setItem(miner.getInventory().selected, stack);
    }

    /**
     * Adds up the count from every inventory slot that holds the item.
     */
    private int carried(Item item) {
        int n = 0;
        for (int i = 0; i < miner.getInventory().getContainerSize(); i++) {
            if (miner.getInventory().getItem(i).is(item)) n += miner.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /**
     * Scans the same box that tearDown clears: 7*6*12 = 504 cells.
     */
    private int count(Block block) {
        int n = 0;
        for (int x = -3; x <= 3; x++)
            for (int y = -3; y <= 2; y++)
                for (int z = -8; z <= 3; z++)
                    if (level.getBlockState(O.offset(x, y, z)).is(block)) n++;
        return n;
    }

    /**
     * Item entities within 10 blocks of O, leaving out the removed ones so that discard() counts
     * at once.
     */
    private List<ItemEntity> drops() {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(O).inflate(10)).stream()
                .filter(e -> !e.isRemoved()).toList();
    }
}
