/*
 * Adapts the building platform interface to Forge for the server side. It runs break checks and
 * placements through Forge's block events, opens menus, detects fake players and builds creative
 * tabs. It also manages reach through one block reach attribute modifier with a fixed UUID.
 * setReachBonus replaces that modifier, and clearReachBonus removes it.
 */
package dev.galvimex.slate.building.forge;

import dev.galvimex.slate.building.platform.BuildingPlatform;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;

public final class ForgeBuildingPlatform implements BuildingPlatform {

    @Override
    public boolean canBreak(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // A GameMasterBlock is refused outright unless the player passes the m_36337_ check, and
        // no event is posted for it.
        if (state.m_60734_() instanceof GameMasterBlock && !player.m_36337_()) {
            return false;
        }
        // post returns true when some listener cancels the event, so the negation means any
        // cancelling listener denies the break. The event carries the probe state from
        // permissionProbe rather than the live state.
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, BuildingPlatform.permissionProbe(state), player));
    }

    @Override
    public boolean tryPlace(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state,
                            Direction side, int flags) {
        // The snapshot is taken before the block is set so that a cancelled placement can be
        // rolled back to what was there before.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos, flags);
        // If the level rejects the set, no place event is fired and nothing needs restoring.
        if (!level.m_7731_(pos, state, flags)) {
            return false;
        }
        if (ForgeEventFactory.onBlockPlace(player, snapshot, side)) {
            // The lowest bit of flags becomes the restore's notify argument; for example, flags 3
            // gives true and flags 2 gives false.
            snapshot.restore(true, (flags & 1) != 0);
            return false;
        }
        return true;
    }

    @Override
    public void openMenu(ServerPlayer player, MenuProvider provider) {
        player.m_5893_(provider);
    }

    @Override
    public boolean isFakePlayer(Player player) {
        return player instanceof FakePlayer;
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return CreativeModeTab.builder();
    }

    /**
     * A fixed UUID lets later calls find and drop the exact modifier this class added, without
     * touching other reach modifiers.
     */
    private static final UUID REACH_MODIFIER = UUID.fromString("5b3f1c52-2a6e-4a49-9d2c-7a3a2c4e51d0");

    @Override
    public double blockReach(Player player) {
        return player.getBlockReach();
    }

    @Override
    public void setReachBonus(Player player, double blocks) {
        AttributeInstance range = player.m_21051_(ForgeMod.BLOCK_REACH.get());
        if (range == null) {
            return;
        }
        // Removing first leaves one modifier per player; for example, setReachBonus(2) then
        // setReachBonus(3) ends with a single +3 addition rather than +5.
        range.m_22120_(REACH_MODIFIER);
        range.m_22118_(new AttributeModifier(REACH_MODIFIER, "slate_building:extended_reach",
                blocks, AttributeModifier.Operation.ADDITION));
    }

    @Override
    public void clearReachBonus(Player player) {
        AttributeInstance range = player.m_21051_(ForgeMod.BLOCK_REACH.get());
        if (range != null) {
            range.m_22120_(REACH_MODIFIER);
        }
    }
}
