package dev.galvimex.slate.shops.service;

import dev.galvimex.slate.core.perm.Perms;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Who is acting: a real player (has an id, a name, a pocket of their own) or
 * a command source without a player (no id, no pocket).
 */
public record Actor(@Nullable UUID id, String name, @Nullable class_3222 player,
                    @Nullable Pocket pocket, Predicate<Perms.Node> may) {
    /** Whether this actor holds the node. */
    public boolean may(Perms.Node node) {
        return may.test(node);
    }

    /**
     * Always a player actor: id, pocket and permission checks all come from the player, never from
     * a command source.
     */
    public static Actor of(class_3222 player) {
        return new Actor(player.method_5667(), player.method_7334().getName(),
                player,
                pocketOf(player),
                node -> Perms.has(player, node));
    }

    public static Actor of(class_2168 source) {
        class_3222 player = source.method_44023();
        // A command source backed by a player becomes that player's actor, so a player running a
        // command keeps their pocket.
        if (player != null) return of(player);
        // No player behind the source: no id and no pocket, and permissions are asked of the
        // source itself.
        return new Actor(null, source.method_9214(), null, null,
                node -> Perms.has(source, node));
    }

    /** The player's main inventory slots; a change marks the inventory dirty and resyncs the open screen. */
    public static Pocket pocketOf(class_3222 player) {
        // The list is the live inventory list, so taking and giving act on the real slots; the
        // callback marks the inventory dirty and resyncs the open screen.
        return new Pocket(player.method_31548().field_7547, () -> {
            player.method_31548().method_5431();
            player.field_7512.method_7623();
        });
    }

    @Nullable
    public UUID id() {
        return id;
    }

    @Nullable
    public class_3222 player() {
        return player;
    }

    @Nullable
    public Pocket pocket() {
        return pocket;
    }
}
