/*
 * Exposes the game HUD's private hotbar slot renderer so Slate can draw slots with it.
 */
package dev.galvimex.slate.hud.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Opens the game's own hotbar slot drawing. */
@Mixin(Gui.class)
public interface GuiInvoker {
    /**
     * Mixin generates a call to Gui.renderSlot; the arguments pass straight through in the same
     * order.
     */
    @Invoker("renderSlot")
    void slateHud$renderSlot(GuiGraphics graphics, int x, int y, DeltaTracker delta, Player player, ItemStack stack, int seed);
}
