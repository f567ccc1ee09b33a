// Stand-in for Minecraft's VillagerData: a villager's profession and trade level.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        // Kept as given here; the game raises a level below 1 to 1.
        this.level = level;
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }
}
