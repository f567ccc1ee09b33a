/*
 * Answers three loader-specific questions for the shared teams code on NeoForge: whether a player
 * is a NeoForge fake player, whether a block exposes an item-handler capability, and whether the
 * loader's break event would let a player break a block.
 */
package dev.galvimex.slate.teams.neoforge;

import dev.galvimex.slate.teams.server.platform.TeamsPlatform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Loader probes backing {@link TeamsPlatform} on NeoForge. */
public final class NeoForgeTeamsPlatform implements TeamsPlatform {

    @Override
    public boolean isFakePlayer(Player player) {
        return player instanceof FakePlayer;
    }

    @Override
    public boolean holdsItems(Level level, BlockPos pos, BlockState state, BlockEntity be) {
        try {
            // The unsided lookup is tried first, then each of the six faces, stopping at the first
            // handler found, so a block that exposes items on only one side still counts.
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be, null) != null) return true;
            for (Direction d : Direction.values()) {
                if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be, d) != null) return true;
            }
            return false;
        } catch (RuntimeException e) {
            // A capability provider that throws counts as holding no items, so a failing lookup
            // never reaches the caller.
            return false;
        }
    }

    @Override
    public boolean breakAllowed(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // Posts a new BreakEvent so every game-bus listener can veto it, including this module's
        // own onBreak hook; a cancelled event means the break is not allowed.
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }
}
