package dev.galvimex.slate.teams.server;

import java.util.UUID;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Who asked — an online player, the server console, or a named party with no
 * player behind it.
 */
public record Actor(UUID id, String name, @Nullable class_3222 player, boolean admin, @Nullable String dimension,
                    int chunkX, int chunkZ) {
    /**
     * The all-zero id marks the console; isConsole compares against it, so a fake actor must not
     * be given this id.
     */
    private static final UUID NOBODY = new UUID(0L, 0L);

    public static Actor of(class_3222 player) {
        return new Actor(player.method_5667(), player.method_7334().getName(), player, player.method_5687(2),
                player.method_37908().method_27983().method_29177().toString(), player.method_31476().field_9181,
                player.method_31476().field_9180);
    }

    /**
     * The console is always admin and has no dimension; its chunk coordinates are 0, 0 and carry
     * no meaning.
     */
    public static Actor console(String name) {
        return new Actor(NOBODY, name, null, true, null, 0, 0);
    }

    /**
     * A named party with no player behind it.
     */
    public static Actor fake(UUID id, String name, String dimension, int chunkX, int chunkZ) {
        return new Actor(id, name, null, false, dimension, chunkX, chunkZ);
    }

    /**
     * The same actor with the operator override on.
     */
    public Actor asAdmin() {
        return new Actor(id, name, player, true, dimension, chunkX, chunkZ);
    }

    /**
     * Decided by id alone, so any actor built with the all-zero id counts as the console.
     */
    public boolean isConsole() {
        return NOBODY.equals(id);
    }

    @Override
    @Nullable
    public class_3222 player() {
        return player;
    }

    /**
     * The dimension the actor stands in, by registry key; {@code null} for the console.
     */
    @Override
    @Nullable
    public String dimension() {
        return dimension;
    }

}
