package dev.galvimex.slate.core.compat.fancymenu.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.slate.core.client.CompactAutoScale;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies Slate's compact auto scale to the GUI scale FancyMenu computes when it resets the
 * GUI scale.
 *
 * <p>require = 0: optional, so a FancyMenu without this call site is left alone.
 */
@Pseudo
@Mixin(targets = "de/keksuccino/fancymenu/util/rendering/RenderingUtils", remap = false)
public abstract class FancyMenuGuiScaleMixin {

    @ModifyExpressionValue(
            method = "resetGuiScale",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1041;method_4476(IZ)I", remap = true),
            remap = false,
            require = 0
    )
    private static int slate$compactAutoScale(int scale) {
        // The scale FancyMenu computed is handed to Slate's compact auto scale together with the
        // game's options.
        return CompactAutoScale.apply(scale, class_310.method_1551().field_1690);
    }
}
