// Stand-in for Minecraft's Stats: the custom stat type and the custom statistics the project names.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only ten of the game's custom statistics, and no stat types other than CUSTOM, such as
 * mined or used.
 */
public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = Registry.register(BuiltInRegistries.STAT_TYPE, "custom",
            new StatType<>(BuiltInRegistries.CUSTOM_STAT, Component.translatable("stat_type.minecraft.custom")));
    public static final ResourceLocation PLAY_TIME = custom("play_time", StatFormatter.TIME);
    public static final ResourceLocation DEATHS = custom("deaths");
    public static final ResourceLocation MOB_KILLS = custom("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = custom("player_kills");
    public static final ResourceLocation WALK_ONE_CM = custom("walk_one_cm", StatFormatter.DISTANCE);
    public static final ResourceLocation AVIATE_ONE_CM = custom("aviate_one_cm", StatFormatter.DISTANCE);
    public static final ResourceLocation JUMP = custom("jump");
    public static final ResourceLocation DAMAGE_DEALT = custom("damage_dealt", StatFormatter.DIVIDE_BY_TEN);
    public static final ResourceLocation FISH_CAUGHT = custom("fish_caught");
    public static final ResourceLocation TRADED_WITH_VILLAGER = custom("traded_with_villager");

    private Stats() {
    }

    private static ResourceLocation custom(String name) {
        return custom(name, StatFormatter.DEFAULT);
    }

    private static ResourceLocation custom(String name, StatFormatter formatter) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
        CUSTOM.get(id, formatter);
        return id;
    }
}
