// Stand-in for Minecraft's SlotAccess: one slot of something, read and written.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
