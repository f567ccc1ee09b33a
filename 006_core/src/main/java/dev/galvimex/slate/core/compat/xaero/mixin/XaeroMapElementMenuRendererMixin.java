package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.Reskin;

import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Restyles the rows of the world map's element menu.
 *
 * <p>Everything here is gated on the world map being styled and the dark theme being on; otherwise
 * every hook falls through to a plain {@code keep.call}.
 */
@Pseudo
@Mixin(targets = "xaero/map/element/MapElementMenuRenderer", remap = false)
public abstract class XaeroMapElementMenuRendererMixin {

    @Unique
    private static boolean slate$on() {
        // Both must hold: styling of the world map and the dark theme.
        return XaeroStyle.worldMap() && Reskin.dark();
    }

    /** The row's fill becomes a rounded plate in the themed colour. */
    @WrapOperation(
            method = "renderMenuElement*",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25294(IIIII)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$plate(class_332 g, int x0, int y0, int x1, int y1, int argb, Operation<Void> keep) {
        if (!slate$on()) { keep.call(g, x0, y0, x1, y1, argb); return; }
        // Width and height are taken as x1 - x0 and y1 - y0, without the extra pixel the
        // dropdown's rows add.
        SlateDraw.pixelRound(g, x0, y0, x1 - x0, y1 - y0, XaeroScreenDraw.listPlate(), 2);
    }

    /** Row names and the scroll text in the themed colour. */
    @WrapOperation(
            method = {"renderMenuElement*", "renderScroll"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)I",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private int slate$name(class_332 g, class_327 font, String text, int x, int y, int argb, Operation<Integer> keep) {
        // The argb Xaero passes goes through listText, so the themed colour can still depend on
        // the original one.
        if (!slate$on()) return keep.call(g, font, text, x, y, argb);
        // Drawn without a shadow.
        return g.method_51433(font, text, x, y, XaeroScreenDraw.listText(argb), false);
    }
}
