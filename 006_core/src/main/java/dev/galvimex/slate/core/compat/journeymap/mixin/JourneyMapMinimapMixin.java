/*
 * Brackets each drawMap call with minimapBegin and minimapEnd, so minimap styling applies only
 * while the map draws.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells Slate when the minimap starts and finishes drawing, so the minimap styling applies
 * only in between.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/minimap/MiniMap", remap = false)
public abstract class JourneyMapMinimapMixin {

    /**
     * Both hooks name the same descriptor, so with require=0 they land together or not at all,
     * which keeps begin and end paired.
     */
    @Inject(method = "drawMap(Lnet/minecraft/class_332;)V", at = @At("HEAD"), require = 0)
    private void slate$begin(CallbackInfo ci) {
        JourneyMapStyle.minimapBegin();
    }

    /**
     * A RETURN hook runs before each normal return; an exception thrown out of drawMap skips
     * minimapEnd.
     */
    @Inject(method = "drawMap(Lnet/minecraft/class_332;)V", at = @At("RETURN"), require = 0)
    private void slate$end(CallbackInfo ci) {
        JourneyMapStyle.minimapEnd();
    }
}
