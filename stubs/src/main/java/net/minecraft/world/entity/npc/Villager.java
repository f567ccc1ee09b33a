// Stand-in for Minecraft's Villager: a trading villager, keeping its profession and level.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Villager extends Mob implements VillagerDataHolder {
    /**
     * Nothing here changes it, so every villager stays NONE at level 1.
     */
    private VillagerData data = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public VillagerData getVillagerData() {
        return data;
    }
}
