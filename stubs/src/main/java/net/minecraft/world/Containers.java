// Stand-in for Minecraft's Containers: dropping a container's contents into the world as item entities.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    /** Drops every stack of the container at the entity and empties it. */
    public static void dropContents(Level level, Entity at, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                // Whole stack at the exact spot; Minecraft scatters it as random smaller stacks.
                level.addFreshEntity(new ItemEntity(level, at.getX(), at.getY(), at.getZ(), stack));
            }
        }
    }
}
