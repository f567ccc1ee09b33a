// Stand-in for Minecraft's AdvancementType: the frame an advancement is drawn in.
package net.minecraft.advancements;

public enum AdvancementType {
    TASK, CHALLENGE, GOAL
}
