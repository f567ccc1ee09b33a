package dev.galvimex.slate.building.fabric;

import dev.galvimex.slate.building.client.mode.ClientModeState;
import dev.galvimex.slate.building.platform.BuildingPlatform;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fabric side of the building platform. Breaks are asked of Fabric's before-break listeners, where
 * protection mods answer; the reach bonus is kept by {@link FabricReach}, which the reach mixins read.
 */
public final class FabricBuildingPlatform implements BuildingPlatform {

    @Override
    public boolean canBreak(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // Refused up front for players who may not use game master blocks, before any listener is
        // asked.
        if (state.getBlock() instanceof GameMasterBlock && !player.canUseGameMasterBlocks()) {
            return false;
        }
        // Any listener returning false refuses the break; the block entity may be null where the
        // position has none.
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos,
                BuildingPlatform.permissionProbe(state), level.getBlockEntity(pos));
    }

    @Override
    public boolean tryPlace(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state,
                            Direction side, int flags) {
        // Fabric has no place event to ask, so the placement stands once the block is set.
        return level.setBlock(pos, state, flags);
    }

    @Override
    public void openMenu(ServerPlayer player, MenuProvider provider) {
        player.openMenu(provider);
    }

    @Override
    public boolean isFakePlayer(Player player) {
        return player instanceof FakePlayer;
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return CreativeModeTab.builder();
    }

    @Override
    public double blockReach(Player player) {
        // The bonus is added on top of the attribute value rather than written into it.
        return player.blockInteractionRange() + FabricReach.bonus(player);
    }

    @Override
    public void setReachBonus(Player player, double blocks) {
        // The client keeps its own player's bonus; the server keeps each player's grant by UUID.
        if (player.level().isClientSide()) {
            // The cast drops fractions: a grant of 2.9 is 2 on the client, while the server keeps
            // the double.
            ClientModeState.setReachBonus((int) blocks);
        } else {
            FabricReach.set(player.getUUID(), blocks);
        }
    }

    @Override
    public void clearReachBonus(Player player) {
        // Same side split as setReachBonus, so a clear reaches whichever store holds the grant.
        if (player.level().isClientSide()) {
            ClientModeState.setReachBonus(0);
        } else {
            FabricReach.clear(player.getUUID());
        }
    }
}
