package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.mixin.server.CommandSourceStackAccessor;

import java.util.UUID;

import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Who is doing something: a player, the console, or a command source with no account behind it.
 */
public record Actor(
        UUID id,
        String name,
        @Nullable class_3222 player,
        int level,
        boolean owner,
        boolean console
) {

    /** The id used when a field is absent. Never a real profile's. */
    public static final UUID NOBODY = new UUID(0L, 0L);

    public static Actor of(final class_3222 player) {
        return new Actor(
                player.method_5667(),
                player.method_7334().getName(),
                player,
                player.field_13995.method_3835(player.method_7334()),
                player.field_13995.method_19466(player.method_7334()),
                false);
    }

    public static Actor console(final String name) {
        return new Actor(NOBODY, name, null, 4, false, true);
    }

    /**
     * An identity with no account behind it. The level is clamped to 0..4; it is never an owner.
     */
    public static Actor unnamed(final String name, final int level) {
        // Clamped so an unnamed source can never rank above the console's level of 4.
        return new Actor(NOBODY, name, null, Math.max(0, Math.min(4, level)), false, false);
    }

    /** A player no {@link class_3222} stands for. */
    public static Actor fake(final UUID id, final String name, final int level) {
        // No level clamp here, unlike unnamed.
        return new Actor(id, name, null, level, false, false);
    }

    /**
     * Classifies a command source: a player who typed the command is that player, a source with no
     * entity at the top level is the console, and anything else is unnamed at the level it holds.
     */
    public static Actor of(final class_2168 source) {
        final class_3222 typist = typist(source);
        if (typist != null) return Actor.of(typist);

        int level = 0;
        while (level < 4 && source.method_9259(level + 1)) level++;

        // Level 4 alone is not enough; an entity-bound source at level 4 stays unnamed.
        if (source.method_9228() == null && level >= 4) {
            return Actor.console(source.method_9214());
        }
        final class_2165 by = ((CommandSourceStackAccessor) source).slateServer$source();
        // Named after the player who caused it when one stands behind it, but still without their
        // id or ownership.
        return Actor.unnamed(by instanceof final class_3222 p
                ? p.method_7334().getName() : source.method_9214(), level);
    }

    /** The player only when they really typed it; a source merely run as them is not them. */
    private static @Nullable class_3222 typist(final class_2168 source) {
        return source.method_9228() instanceof final class_3222 p
                && ((CommandSourceStackAccessor) source).slateServer$source() == p ? p : null;
    }

    /** At least operator level. */
    public boolean operator() {
        return this.level >= 2;
    }

    @Override
    public @Nullable class_3222 player() {
        return this.player;
    }
}
