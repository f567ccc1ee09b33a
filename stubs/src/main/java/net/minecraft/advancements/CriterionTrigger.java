// Stand-in for Minecraft's CriterionTrigger: a kind of game event that advancement criteria listen to.
package net.minecraft.advancements;

/**
 * Empty here; the game's triggers also keep player listeners and a codec.
 */
public interface CriterionTrigger<T extends CriterionTriggerInstance> {
}
