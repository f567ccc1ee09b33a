package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.screen.Reskin;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reskins the widget tooltips drawn by the Xaero library's
 * {@code Tooltip.drawBox}, painting a glass panel with its own text
 * instead of the vanilla box while the dark reskin is active.
 *
 * The wraps pin the {@code (IIIII)V} box fill and the font-bearing
 * text draw by their full descriptors.
 */
@Pseudo
@Mixin(targets = "xaero/lib/client/gui/widget/Tooltip", remap = false)
public abstract class XaeroTooltipMixin {

    /**
     * Matching the full descriptor keeps other overloads of the fill from being wrapped.
     */
    @WrapOperation(method = "drawBox",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25294(IIIII)V", remap = true),
            remap = false, require = 0)
    private void slate$box(final class_332 g, final int x0, final int y0,
            final int x1, final int y1, final int color, final Operation<Void> original) {
        // When dark, the vanilla fill is skipped entirely and the glass panel replaces it, so the
        // passed colour is unused.
        if (Reskin.dark()) {
            XaeroScreenDraw.tooltipBox(g, x0, y0, x1, y1);
        } else {
            original.call(g, x0, y0, x1, y1, color);
        }
    }

    @WrapOperation(method = "drawBox",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;"
                            + "Lnet/minecraft/class_2561;III)I", remap = true),
            remap = false, require = 0)
    private int slate$line(final class_332 g, final class_327 font, final class_2561 text,
            final int x, final int y, final int color, final Operation<Integer> original) {
        // Outside the dark reskin the text draws exactly as the library asked, including its
        // return value.
        if (!Reskin.dark()) {
            return original.call(g, font, text, x, y, color);
        }
        XaeroScreenDraw.tooltipLine(g, font, text, x, y, color);
        // Returns 0 instead of the drawn width; any caller logic using that width sees zero while
        // the reskin is active.
        return 0;
    }
}
