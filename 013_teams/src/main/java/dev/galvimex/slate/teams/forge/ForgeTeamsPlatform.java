package dev.galvimex.slate.teams.forge;

import dev.galvimex.slate.teams.server.platform.TeamsPlatform;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;

/** Loader probes backing {@link TeamsPlatform} on Forge. */
public final class ForgeTeamsPlatform implements TeamsPlatform {

    @Override
    public boolean isFakePlayer(Player player) {
        // Only Forge's FakePlayer type is recognised; other automated players pass as real.
        return player instanceof FakePlayer;
    }

    /**
     * Only the block entity's type decides this. The level, position and state are not consulted.
     */
    @Override
    public boolean holdsItems(Level level, BlockPos pos, BlockState state, BlockEntity be) {
        // A block entity that is an inventory holds items.
        return be instanceof Container;
    }

    /**
     * This only asks the listeners. Nothing here breaks the block, whatever they answer.
     */
    @Override
    public boolean breakAllowed(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // Posts a fresh BreakEvent so other listeners can veto; post answers whether one cancelled it.
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
    }
}
