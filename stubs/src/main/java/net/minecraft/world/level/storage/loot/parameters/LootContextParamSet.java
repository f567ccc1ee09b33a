// Stand-in for Minecraft's LootContextParamSet: the values one kind of loot roll needs.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
}
