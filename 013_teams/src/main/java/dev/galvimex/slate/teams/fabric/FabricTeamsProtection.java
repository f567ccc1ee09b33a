package dev.galvimex.slate.teams.fabric;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * Guards who may touch what on the land of others.
 *
 * <p>Each interaction event gets one callback, registered in a phase that runs
 * before the default one, which refuses what {@link LandGuard} refuses.</p>
 */
final class FabricTeamsProtection {

    /** The phase ordered before each event's default phase. */
    private static final class_2960 FIRST = SlateTeams.id("protect");

    static void register() {
        // Order the phase on every event before registering into it.
        first(PlayerBlockBreakEvents.BEFORE);
        // Ordering must come before the register calls that name the phase.
        first(AttackBlockCallback.EVENT);
        first(UseBlockCallback.EVENT);
        first(UseItemCallback.EVENT);
        first(UseEntityCallback.EVENT);
        first(AttackEntityCallback.EVENT);

        PlayerBlockBreakEvents.BEFORE.register(FIRST,
                (level, player, pos, state, blockEntity) -> !LandGuard.breakRefused(player, level, pos));
        AttackBlockCallback.EVENT.register(FIRST,
                (player, level, hand, pos, direction) -> LandGuard.attackBlockRefused(player, level, pos)
                        ? class_1269.field_5814 : class_1269.field_5811);
        UseBlockCallback.EVENT.register(FIRST,
                (player, level, hand, hit) -> {
                    // A bit set: 1 refuses the block use, 2 refuses the item use, 0 refuses
                    // nothing.
                    final int refused = LandGuard.useBlock(player, level, hand, hit);
                    if (refused == 0) return class_1269.field_5811;
                    /*
                     * When the block's own use is skipped (and the player is not
                     * a spectator), only the item refusal counts; otherwise the
                     * block refusal does.
                     */
                    final boolean itemOnly = LandGuard.skipsBlockUse(player) && !player.method_7325();
                    // With only the item refused and the block's use still running, pass lets it
                    // through.
                    final boolean stop = itemOnly ? (refused & 2) != 0 : (refused & 1) != 0;
                    return stop ? class_1269.field_5814 : class_1269.field_5811;
                });
        UseItemCallback.EVENT.register(FIRST,
                (player, level, hand) -> LandGuard.useItemRefused(player, level, hand)
                        ? class_1271.method_22431(player.method_5998(hand)) : class_1271.method_22430(class_1799.field_8037));
        UseEntityCallback.EVENT.register(FIRST,
                (player, level, hand, entity, hit) -> LandGuard.useEntityRefused(player, entity)
                        ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register(FIRST,
                (player, level, hand, entity, hit) -> LandGuard.attackEntityRefused(player, entity)
                        ? class_1269.field_5814 : class_1269.field_5811);
    }

    /**
     * Defines the {@code FIRST} phase on the event by ordering it before the
     * default phase.
     */
    private static void first(final Event<?> event) {
        // Harmless when repeated, so each event can be ordered independently of the others.
        event.addPhaseOrdering(FIRST, Event.DEFAULT_PHASE);
    }

    private FabricTeamsProtection() {}

}
