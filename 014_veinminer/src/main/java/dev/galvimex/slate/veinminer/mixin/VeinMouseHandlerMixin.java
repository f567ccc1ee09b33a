/*
 * Offers scroll-wheel movement to VeinClient before vanilla handles it, and cancels the vanilla
 * scroll when VeinClient reports it consumed the vertical offset.
 */
package dev.galvimex.slate.veinminer.mixin;

import dev.galvimex.slate.veinminer.client.VeinClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers in-game mouse-wheel scrolling to the vein miner first, and cancels the
 * vanilla handling when it is consumed.
 */
@Mixin(MouseHandler.class)
public abstract class VeinMouseHandlerMixin {

	@Shadow
	@Final
	private Minecraft minecraft;

	@Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
	private void slateVeinminer$onScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
		// Scrolls from another window, or while a screen is open, are left entirely to vanilla.
		if (window != minecraft.getWindow().getWindow() || minecraft.screen != null) return;
		if (VeinClient.onScroll(yOffset)) ci.cancel();
	}
}
