// Stand-in for Minecraft's LivingEntityRenderer: here only the rule for drawing an entity upside down.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer {
    /** Entities named Dinnerbone or Grumm are drawn upside down, as in the game. */
    public static boolean isEntityUpsideDown(LivingEntity entity) {
        // Unlike the game, no custom-name, cape or formatting check is made here.
        String name = entity.getName().getString();
        return "Dinnerbone".equals(name) || "Grumm".equals(name);
    }
}
