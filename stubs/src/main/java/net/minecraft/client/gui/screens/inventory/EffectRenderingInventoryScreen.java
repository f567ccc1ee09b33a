// Stand-in for Minecraft's EffectRenderingInventoryScreen: a container screen that lists the player's
// effects beside its panel.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /** Whether there is room beside the panel to list the effects. */
    public boolean canSeeEffects() {
        int left = this.leftPos + this.imageWidth + 2;
        return this.width - left >= 32;
    }
}
