// Stand-in for Minecraft's ReloadableServerRegistries: the data-pack registries (loot tables) a reload replaces.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /** The table, or {@link LootTable#EMPTY} when there is none by that key. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return this.lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        /** The ids of what the registry {@code registry} holds; only the loot tables are held here. */
        public java.util.Collection<net.minecraft.resources.ResourceLocation> getKeys(
                ResourceKey<? extends net.minecraft.core.Registry<?>> registry) {
            // The game also reloads predicates and item modifiers here; this stub gives an empty
            // list for them.
            if (!registry.equals(net.minecraft.core.registries.Registries.LOOT_TABLE)) return java.util.List.of();
            java.util.List<net.minecraft.resources.ResourceLocation> ids = new java.util.ArrayList<>();
            for (ResourceKey<LootTable> key : this.lootTables.keySet()) ids.add(key.location());
            return ids;
        }

        public void register(ResourceKey<LootTable> key, LootTable table) {
            this.lootTables.put(key, table);
        }
    }
}
