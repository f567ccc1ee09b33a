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

        public void register(ResourceKey<LootTable> key, LootTable table) {
            this.lootTables.put(key, table);
        }
    }
}
