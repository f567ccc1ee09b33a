/*
 * Changes the GUI scale that method_15993 computes by passing vanilla's computed value through
 * CompactAutoScale together with the field_1690 options.
 */
package dev.galvimex.slate.core.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.slate.core.client.CompactAutoScale;

import net.minecraft.class_310;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Adjusts the chosen GUI scale through {@link CompactAutoScale} before vanilla applies it. */
@Mixin(class_310.class)
public abstract class GuiScaleMixin {

    @Shadow @Final public class_315 field_1690;

    /**
     * Takes the int returned by method_4476 inside method_15993 and lets method_15993 continue
     * with the adjusted value in its place.
     */
    @ModifyExpressionValue(
            method = "method_15993",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_1041;method_4476(IZ)I"))
    private int slate$compactAutoScale(int scale) {
        // Whatever apply returns is used as-is.
        return CompactAutoScale.apply(scale, field_1690);
    }
}
