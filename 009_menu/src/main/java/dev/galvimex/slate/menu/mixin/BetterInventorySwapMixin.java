package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.menu.client.creative.SlateCreativeScreen;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Better Inventory's Swap button follow the Slate creative screen. The
 * button's position is replaced when the current screen is a Slate creative
 * screen that has already been laid out.
 */
@Pseudo
@Mixin(targets = "dev/galvimex/betterinventory/client/InventorySwap", remap = false)
public abstract class BetterInventorySwapMixin {

    @Inject(method = "buttonX", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void slate_menu$buttonX(class_437 screen, CallbackInfoReturnable<Integer> cir) {
        if (screen instanceof SlateCreativeScreen creative && creative.laidOut()) {
            cir.setReturnValue(creative.swapX());
        }
    }

    /**
     * Mirrors buttonX: the position is overridden only after the Slate screen has been laid out.
     */
    @Inject(method = "buttonY", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void slate_menu$buttonY(class_437 screen, CallbackInfoReturnable<Integer> cir) {
        if (screen instanceof SlateCreativeScreen creative && creative.laidOut()) {
            cir.setReturnValue(creative.swapY());
        }
    }
}
