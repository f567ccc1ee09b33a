/*
 * Wraps each drawGradientRect call in the What's New dialog's render. While the screen is dark,
 * the same bounds are passed with one colour chosen from the original pair. On light screens, the
 * call passes through untouched.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@SuppressWarnings("unused")
@Pseudo
@Mixin(targets = "journeymap/client/ui/dialog/about/WhatsNew", remap = false)
public abstract class JourneyMapWhatsNewMixin {
    /**
     * On dark screens, gradients whose ends share a colour are drawn in the
     * pane edge colour and all others in the pane ground colour, both opaque.
     */
    @WrapOperation(
            method = "render",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawGradientRect"),
            require = 0)
    private void slate$box(class_332 g, double x, double y, double w, double h,
                           int startColor, float startAlpha, int endColor, float endAlpha,
                           Operation<Void> original) {
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, x, y, w, h, startColor, startAlpha, endColor, endAlpha);
            return;
        }
        // Only the colours are compared, never the alphas. Start 0x202020 with end 0x202020 takes
        // paneEdge(), while 0x202020 to 0x101010 takes paneGround().
        int rgb = startColor == endColor ? JourneyMapDraw.paneEdge() : JourneyMapDraw.paneGround();
        // Both ends get the same rgb and alpha, so the gradient has nothing to blend and draws as
        // one flat colour.
        original.call(g, x, y, w, h, rgb, 1.0F, rgb, 1.0F);
    }
}
