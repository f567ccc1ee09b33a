/*
 * Brackets a render method of every class_437 screen: JourneyMapStyle.screenBegin is handed the
 * screen before the method body runs, and JourneyMapStyle.screenEnd is called when it returns.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class JourneyMapScreenMixin {
    @Inject(method = "method_47413", at = @At("HEAD"), require = 0)
    private void slate$journeymapBegin(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a class_437 to the compiler,
        // but at run time this is the screen.
        JourneyMapStyle.screenBegin((class_437) (Object) this);
    }

    @Inject(method = "method_47413", at = @At("RETURN"), require = 0)
    private void slate$journeymapEnd(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        JourneyMapStyle.screenEnd();
    }
}
