/*
 * Two wrap operations on the message box's render method check slate$on on every call. The fill
 * keeps Xaero's own call and swaps only its colour. The text bypasses Xaero's call and is redrawn
 * through another draw method, whose int result becomes the wrapped call's result.
 */
package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.screen.Reskin;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Restyles the world map's message boxes: the plate and the text take the themed colours.
 */
@Pseudo
@Mixin(targets = "xaero/map/gui/message/render/MessageBoxRenderer", remap = false)
public abstract class XaeroMessageBoxRendererMixin {

    /**
     * Checked on each wrapped call and never cached, so switching either setting takes effect at
     * the next draw.
     */
    @Unique
    private static boolean slate$on() { return XaeroStyle.worldMap() && Reskin.dark(); }

    /** The box's fill in the themed colour. */
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25294(IIIII)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$plate(class_332 g, int x0, int y0, int x1, int y1, int argb, Operation<Void> keep) {
        // The coordinates stay Xaero's. messagePlate gets the original colour, so the themed fill
        // is worked out from it rather than fixed.
        keep.call(g, x0, y0, x1, y1, slate$on() ? XaeroScreenDraw.messagePlate(argb) : argb);
    }

    /** The box's text in the themed colour. */
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)I",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private int slate$text(class_332 g, class_327 font, class_2561 text, int x, int y, int argb, Operation<Integer> keep) {
        // When styling is off, Xaero's call runs with its own colour and its return value is
        // passed back unchanged.
        if (!slate$on()) return keep.call(g, font, text, x, y, argb);

        // Drawn without a shadow.
        return g.method_51439(font, text, x, y, XaeroScreenDraw.messageText(argb), false);
    }
}
