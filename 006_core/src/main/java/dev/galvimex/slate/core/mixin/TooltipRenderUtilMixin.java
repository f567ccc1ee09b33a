/*
 * Hooks the head of a static tooltip-background method so that, while Reskin.tooltip() is on, the
 * call is cancelled and ReskinDraw paints instead, using the same position, size and z arguments.
 */
package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;

import net.minecraft.class_332;
import net.minecraft.class_8002;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the tooltip background with the reskinned one when the tooltip reskin is
 * enabled; otherwise vanilla paints untouched.
 */
@Mixin(class_8002.class)
public abstract class TooltipRenderUtilMixin {

    @Inject(method = "method_47946(Lnet/minecraft/class_332;IIIII)V",
        at = @At("HEAD"), cancellable = true, require = 0)
    private static void slate$background(
            final class_332 g, final int x, final int y, final int w, final int h,
            final int z, final CallbackInfo ci) {
        if (!Reskin.tooltip()) return;
        // The cancel skips the vanilla body, so the reskinned background is the only one drawn;
        // with require = 0, a missing target leaves vanilla untouched.
        ci.cancel();
        ReskinDraw.tooltipBackground(g, x, y, w, h, z);
    }
}
