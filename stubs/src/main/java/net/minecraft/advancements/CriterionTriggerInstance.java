// Stand-in for Minecraft's CriterionTriggerInstance: the conditions one criterion sets on its trigger.
package net.minecraft.advancements;

/**
 * No validate step here, unlike the game's trigger instances.
 */
public interface CriterionTriggerInstance {
}
