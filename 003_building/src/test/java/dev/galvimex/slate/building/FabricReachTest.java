/*
 * Launches the game on Fabric once, in a temporary world, and checks the Fabric building platform.
 * On the server, a reach grant is stored per player UUID and widens PlayerReach's range; the
 * client player's grant goes to ClientModeState instead. Breaks consult Fabric's before-break
 * listeners, and placements simply set the block. All tests share one world and the player Dev, so
 * the reach tests clear what they grant.
 */
package dev.galvimex.slate.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.building.client.mode.ClientModeState;
import dev.galvimex.slate.building.fabric.FabricBuildingPlatform;
import dev.galvimex.slate.building.fabric.FabricReach;
import dev.galvimex.slate.building.platform.BuildingPlatform;
import dev.galvimex.slate.building.platform.PlayerReach;

import java.nio.file.Files;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Extended reach on Fabric: the grant kept by FabricReach widens the reach checks, on the server and the client. */
class FabricReachTest {

    /**
     * The server-side player of the single-player world, looked up by name once the game has
     * ticked.
     */
    private static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        Launcher game = Launcher.launch("--world", Files.createTempDirectory("slate-building").resolve("world").toString());
        // A tick runs before the lookup, so the world and its player are in place.
        game.input("tick");
        dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
    }

    @Test
    void aGrantWidensTheServerReachUntilCleared() {
        BuildingPlatform platform = BuildingPlatform.get();
        assertInstanceOf(FabricBuildingPlatform.class, platform);
        // A block six blocks above the eyes: out of the default 4.5, inside 4.5 + 3.
        BlockPos far = BlockPos.containing(dev.getEyePosition().x, dev.getEyePosition().y, dev.getEyePosition().z).above(6);
        // Padding 0 adds nothing, so only the default 4.5 counts and the block six up is out of
        // reach.
        assertFalse(PlayerReach.canInteractWithBlock(dev, far, 0));

        platform.setReachBonus(dev, 3);
        // On the server the grant lands in FabricReach under the player's UUID, not in
        // ClientModeState.
        assertEquals(3.0, FabricReach.serverBonus(dev.getUUID()));
        // The 4.5 default plus the 3 granted gives 7.5, which covers the block six above the eyes.
        assertEquals(7.5, PlayerReach.blockInteractionRange(dev), 1e-9);
        assertTrue(PlayerReach.canInteractWithBlock(dev, far, 0));
        // A padding of -3 takes the range back to 4.5 for this one check.
        assertFalse(PlayerReach.canInteractWithBlock(dev, far, -3), "negative padding shrinks the range");

        platform.setReachBonus(dev, 0);
        assertEquals(0.0, FabricReach.serverBonus(dev.getUUID()), "a non-positive grant removes it");
        platform.setReachBonus(dev, 2);
        // Clearing after a fresh grant of 2 returns the range to exactly the 4.5 default.
        platform.clearReachBonus(dev);
        assertEquals(4.5, PlayerReach.blockInteractionRange(dev), 1e-9);
    }

    @Test
    void theClientReadsItsOwnBonus() {
        // The local client player: its level is client side, so the platform routes its grant to
        // ClientModeState.
        var client = Minecraft.getInstance().player;
        BuildingPlatform.get().setReachBonus(client, 2);
        assertEquals(2, ClientModeState.reachBonus());
        // The 4.5 default plus the client's 2 gives 6.5.
        assertEquals(6.5, PlayerReach.blockInteractionRange(client), 1e-9);
        assertEquals(0.0, FabricReach.serverBonus(client.getUUID()), "the client's bonus is not a server grant");
        BuildingPlatform.get().clearReachBonus(client);
        assertEquals(0, ClientModeState.reachBonus());
    }

    @Test
    void breaksAreAskedOfTheBeforeBreakListenersAndPlacementsSet() {
        BlockPos pos = new BlockPos(3, 1, 3);
        BuildingPlatform platform = BuildingPlatform.get();
        // The flags value is passed straight to setBlock; Fabric has no place event, so nothing
        // can refuse this placement.
        assertTrue(platform.tryPlace(dev, dev.serverLevel(), pos, Blocks.STONE.defaultBlockState(), Direction.UP, 3));
        assertEquals(Blocks.STONE, dev.serverLevel().getBlockState(pos).getBlock());
        // With no listener registered yet, the before-break invoker allows the break.
        assertTrue(platform.canBreak(dev, dev.serverLevel(), pos, Blocks.STONE.defaultBlockState()));
        // This listener refuses only this position and stays registered for the rest of the run.
        PlayerBlockBreakEvents.BEFORE.register((level, player, at, state, entity) -> !at.equals(pos));
        assertFalse(platform.canBreak(dev, dev.serverLevel(), pos, Blocks.STONE.defaultBlockState()));
    }
}
