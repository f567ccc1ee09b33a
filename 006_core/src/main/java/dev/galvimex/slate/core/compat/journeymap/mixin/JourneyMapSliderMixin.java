/*
 * On dark screens, the sprite blit that draws a JourneyMap slider's handle in renderBg is replaced
 * by JourneyMapDraw.sliderHandle, which gets the slider widget and the same bounds. On other
 * screens, the sprite is drawn as before.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@SuppressWarnings("unused")
@Pseudo
@Mixin(targets = "journeymap/client/ui/component/buttons/AbstractSliderButton", remap = false)
public abstract class JourneyMapSliderMixin {
    @WrapOperation(method = "renderBg", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V", remap = true), remap = false, require = 0)
    private void slate$handle(class_332 g, class_2960 sprite, int x, int y, int w, int h, Operation<Void> original) {
        if (JourneyMapStyle.screenDark()) {
            // The cast assumes the target slider is a class_339 widget. In this branch the
            // original sprite is not drawn at all.
            JourneyMapDraw.sliderHandle(g, (class_339) (Object) this, x, y, w, h);
        } else {
            original.call(g, sprite, x, y, w, h);
        }
    }
}
