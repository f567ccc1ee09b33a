// Stand-in for Minecraft's Enemy: the mark of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
