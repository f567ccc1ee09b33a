// Stand-in for Minecraft's GameType: the four game modes, with their ids and names.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    public static final GameType DEFAULT_MODE = SURVIVAL;

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Component getLongDisplayName() {
        return Component.translatable("gameMode." + this.name);
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    /** Sets what the mode lets a player do: creative builds at once, creative and spectator take no harm. */
    public void updatePlayerAbilities(Abilities abilities) {
        // Unlike Minecraft, mayfly, flying and mayBuild are left as they were.
        abilities.instabuild = this == CREATIVE;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
    }

    public static GameType byId(int id) {
        for (GameType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return DEFAULT_MODE;
    }

    public static GameType byName(String name) {
        return byName(name, SURVIVAL);
    }

    public static GameType byName(String name, GameType fallback) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return fallback;
    }
}
