package dev.galvimex.slate.teams.fabric;

import dev.galvimex.slate.teams.server.platform.TeamsPlatform;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Fabric's answers to the questions the shared code must not ask itself: which
 * players are fake players, which blocks hold items, and whether other
 * listeners allow a block break.
 */
public final class FabricTeamsPlatform implements TeamsPlatform {

    @Override
    public boolean isFakePlayer(final class_1657 player) {
        return player instanceof FakePlayer;
    }

    @Override
    public boolean holdsItems(
            final class_1937 level,
            final class_2338 pos,
            final class_2680 state,
            final class_2586 blockEntity
    ) {
        /*
         * Probe the item storage lookup without a side and on every side: any
         * answer means the block holds items. A probe that throws counts as no.
         */
        try {
            // The null side asks for storage reachable without a face.
            if (ItemStorage.SIDED.find(level, pos, state, blockEntity, null) != null) return true;
            // Blocks that only expose storage on some faces are caught by trying all six.
            for (final class_2350 side : class_2350.values()) {
                if (ItemStorage.SIDED.find(level, pos, state, blockEntity, side) != null) return true;
            }
            return false;
        } catch (final RuntimeException e) {
            // Only runtime exceptions are treated as no storage; errors still propagate.
            return false;
        }
    }

    @Override
    public boolean breakAllowed(
            final class_3222 player,
            final class_3218 level,
            final class_2338 pos,
            final class_2680 state
    ) {
        // Asks every registered block-break listener whether this break may happen.
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.method_8321(pos));
    }

}
