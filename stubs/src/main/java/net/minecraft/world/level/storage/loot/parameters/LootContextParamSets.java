// Stand-in for Minecraft's LootContextParamSets: the kinds of loot roll.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet ADVANCEMENT_REWARD = new LootContextParamSet();

    private LootContextParamSets() {
    }
}
