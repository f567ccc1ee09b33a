// Stand-in for Minecraft's VillagerDataHolder: an entity with villager data (villagers, zombie villagers).
package net.minecraft.world.entity.npc;

public interface VillagerDataHolder {
    VillagerData getVillagerData();
}
