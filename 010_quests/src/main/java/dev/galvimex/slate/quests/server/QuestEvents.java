package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.SlateQuests;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the game's events into engine calls for the acting player's seat.
 * While the recorder tap is set, events are named to it instead. A failure is
 * logged once and never thrown back into the game event.
 */
public final class QuestEvents {
    /** True when the loader itself reports placed blocks, so {@link #placedByItem} stays quiet. */
    private static boolean placesByLoader;

    /**
     * Set after the first failure is logged, so later failures stay silent for the rest of the
     * process.
     */
    private static boolean complained;

    /** The editor's recorder: while present, observations name themselves and the engine never hears them. */
    @Nullable
    static Consumer<String> tap;

    public static void placesByLoader(boolean yes) {
        placesByLoader = yes;
    }

    public static void killed(ServerPlayer killer, Entity victim) {
        // Kills of non-living entities and of the player themself never count.
        if (!(victim instanceof LivingEntity) || victim == killer) return;
        // tap is read once into a local so it cannot change between the null check and the call.
        Consumer<String> listening = tap;
        if (listening != null) {
            listening.accept("killed " + BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()));
            // While recording, the engine never sees the event, so recording leaves no progress
            // behind.
            return;
        }
        QuestEngine e = QuestsServer.engine();
        // With no engine loaded, events are dropped without error.
        if (e == null) return;
        // The catch is on Throwable so nothing from the engine can get into the game's event
        // handling.
        try {
            Seat s = QuestsServer.seat(killer);
            if (s != null) e.killed(s, victim.getType(), victim.getName().getString());
        } catch (Throwable t) {
            complain(t);
        }
    }

    public static void crafted(ServerPlayer player, ItemStack stack, int amount) {
        // Empty stacks and amounts of zero or less are ignored before anything is recorded or
        // counted.
        if (stack.isEmpty() || amount <= 0) return;
        Consumer<String> listening = tap;
        if (listening != null) {
            listening.accept("crafted " + amount + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            return;
        }
        QuestEngine e = QuestsServer.engine();
        if (e == null) return;
        try {
            Seat s = QuestsServer.seat(player);
            if (s != null) e.crafted(s, stack, amount);
        } catch (Throwable t) {
            complain(t);
        }
    }

    public static void broke(ServerPlayer player, BlockState state) {
        // Air is neither recorded nor counted.
        if (state.isAir()) return;
        Consumer<String> listening = tap;
        if (listening != null) {
            listening.accept("broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            return;
        }
        QuestEngine e = QuestsServer.engine();
        if (e == null) return;
        try {
            Seat s = QuestsServer.seat(player);
            if (s != null) e.broke(s, state.getBlock());
        } catch (Throwable t) {
            complain(t);
        }
    }

    /** A block an item put down: counts only where the loader doesn't report placements itself. */
    public static void placedByItem(ServerPlayer player, BlockState state) {
        // When the loader reports placements itself, this path stays quiet so a block is not
        // counted twice.
        if (!placesByLoader) placed(player, state);
    }

    /** A block the player put down. */
    public static void placed(ServerPlayer player, BlockState state) {
        if (state.isAir()) return;
        Consumer<String> listening = tap;
        if (listening != null) {
            listening.accept("placed " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            return;
        }
        QuestEngine e = QuestsServer.engine();
        if (e == null) return;
        try {
            Seat s = QuestsServer.seat(player);
            if (s != null) e.placed(s, state.getBlock());
        } catch (Throwable t) {
            complain(t);
        }
    }

    /**
     * Only the first failure is logged; later ones are dropped.
     */
    private static void complain(Throwable t) {
        if (complained) return;
        complained = true;
        SlateQuests.LOGGER.error("[Slate Quests] counting something a player did failed (said once)", t);
    }

    private QuestEvents() {
    }
}
