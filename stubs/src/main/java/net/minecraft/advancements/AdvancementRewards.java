// Stand-in for Minecraft's AdvancementRewards: experience, loot tables, recipes and a function given on completion.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public record AdvancementRewards(int experience, List<ResourceKey<LootTable>> loot, List<ResourceLocation> recipes,
                                 Optional<net.minecraft.commands.CacheableFunction> function) {
    public static final AdvancementRewards EMPTY = new AdvancementRewards(0, List.of(), List.of(), Optional.empty());
}
