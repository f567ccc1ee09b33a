/*
 * Launches the game under Forge once and checks the Forge building platform through the same
 * PlayerReach checks. The reach bonus is applied as a single attribute modifier. Breaks and
 * placements go through Forge's block events, where a listener registered at start refuses
 * whatever position the refused field holds. The tests share Dev, the world and that listener;
 * moving refused retargets it for every later event.
 */
package dev.galvimex.slate.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.building.forge.ForgeBuildingPlatform;
import dev.galvimex.slate.building.platform.BuildingPlatform;
import dev.galvimex.slate.building.platform.PlayerReach;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Forge platform: reach through an attribute modifier, breaks and placements through Forge's block events. */
class ForgeReachTest {

    private static ServerPlayer dev;
    /**
     * Starts at the origin and is moved by the placement test; the listener reads it at each
     * event.
     */
    private static BlockPos refused = BlockPos.ZERO;

    @BeforeAll
    static void start() throws Exception {
        Launcher game = Launcher.launch("--loader", "forge",
                "--world", Files.createTempDirectory("slate-building").resolve("world").toString());
        game.input("tick");
        dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        // A protection listener refusing breaks and placements at one position.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.class, e -> {
            // Reading the static on each event means reassigning refused needs no new listener.
            if (e.getPos().equals(refused)) e.setCanceled(true);
        });
    }

    @Test
    void theReachBonusIsOneModifierThatDoesNotStack() {
        BuildingPlatform platform = BuildingPlatform.get();
        assertInstanceOf(ForgeBuildingPlatform.class, platform);
        BlockPos far = BlockPos.containing(dev.getEyePosition().x, dev.getEyePosition().y, dev.getEyePosition().z).above(6);
        assertFalse(PlayerReach.canInteractWithBlock(dev, far, 0));
        platform.setReachBonus(dev, 3);
        // A second grant of 3 replaces the modifier instead of adding one, so the range is 7.5,
        // not 10.5.
        platform.setReachBonus(dev, 3);
        assertEquals(7.5, PlayerReach.blockInteractionRange(dev), 1e-9);
        assertTrue(PlayerReach.canInteractWithBlock(dev, far, 0));
        // Clearing removes the modifier, returning the range to the 4.5 default.
        platform.clearReachBonus(dev);
        assertEquals(4.5, PlayerReach.blockInteractionRange(dev), 1e-9);
    }

    @Test
    void aRefusedPlacementIsUndoneAndARefusedBreakDenied() {
        BuildingPlatform platform = BuildingPlatform.get();
        refused = new BlockPos(2, 1, 2);
        // Sandstone is set directly through the level, giving the refused placement a block to
        // leave intact.
        dev.serverLevel().setBlock(refused, Blocks.SANDSTONE.defaultBlockState(), 3);
        // The listener cancels the place event, so tryPlace reports false and the stone is undone,
        // leaving sandstone.
        assertFalse(platform.tryPlace(dev, dev.serverLevel(), refused, Blocks.STONE.defaultBlockState(), Direction.UP, 3));
        assertEquals(Blocks.SANDSTONE, dev.serverLevel().getBlockState(refused).getBlock());
        assertFalse(platform.canBreak(dev, dev.serverLevel(), refused, Blocks.SANDSTONE.defaultBlockState()));

        // At a position nobody refuses, both the placement and the break go through.
        BlockPos free = new BlockPos(4, 1, 4);
        assertTrue(platform.tryPlace(dev, dev.serverLevel(), free, Blocks.STONE.defaultBlockState(), Direction.UP, 3));
        assertEquals(Blocks.STONE, dev.serverLevel().getBlockState(free).getBlock());
        assertTrue(platform.canBreak(dev, dev.serverLevel(), free, Blocks.STONE.defaultBlockState()));
    }

    @Test
    void gameMasterBlocksNeedACreativeOperator() {
        // A throwaway block implementing GameMasterBlock, so canBreak has to judge whether the
        // player may use game-master blocks.
        class Console extends Block implements GameMasterBlock {
            Console() {
                super(BlockBehaviour.Properties.of());
            }
        }
        Console console = new Console();
        // Only creative building changes between the two checks, and it alone flips the answer for
        // this block.
        dev.getAbilities().instabuild = false;
        assertFalse(BuildingPlatform.get().canBreak(dev, dev.serverLevel(), new BlockPos(6, 1, 6), console.defaultBlockState()));
        dev.getAbilities().instabuild = true;
        assertTrue(BuildingPlatform.get().canBreak(dev, dev.serverLevel(), new BlockPos(6, 1, 6), console.defaultBlockState()));
    }
}
