package dev.galvimex.slate.core.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Repaints the slider track and handle in the theme's style. The vanilla theme keeps the stock
 * sprites drawn with the hover animation; other themes draw a track filled up to the slider value.
 * {@code require = 0} keeps a renamed target from breaking launch.
 */
@Mixin(class_357.class)
public abstract class AbstractSliderButtonMixin extends class_339 {

    /** The slider value, read for the track fill. */
    @Shadow protected double field_22753;

    protected AbstractSliderButtonMixin(int x, int y, int w, int h, class_2561 msg) {
        super(x, y, w, h, msg);
    }

    @WrapOperation(
            method = "method_48579",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V"),
            require = 0)
    private void slate$sprite(class_332 g, class_2960 sprite,
                              int x, int y, int w, int h,
                              Operation<Void> original) {
        if (!Reskin.active()) {
            original.call(g, sprite, x, y, w, h);
            return;
        }
        // A prefix match, so both the plain and highlighted handle sprites count as the handle.
        boolean handle = sprite.method_12832().startsWith("widget/slider_handle");
        float hover = ReskinDraw.hover(this);
        if (Theme.current().isVanilla()) {
            // An inactive slider keeps the original sprite in the vanilla theme.
            if (!field_22763) {
                original.call(g, sprite, x, y, w, h);
            } else if (handle) {
                SlateDraw.vanillaFace(g,
                        SlateDraw.SLIDER_HANDLE,
                        SlateDraw.SLIDER_HANDLE_HIGHLIGHTED,
                        null, x, y, w, h, hover, true, this.field_22765);
            } else {
                SlateDraw.vanillaFace(g,
                        SlateDraw.SLIDER,
                        SlateDraw.SLIDER_HIGHLIGHTED,
                        null, x, y, w, h, hover, true, this.field_22765);
            }
            return;
        }
        if (handle) {
            ReskinDraw.sliderHandle(g, x, y, w, h, hover, field_22763);
        } else {
            // The slider value is passed as the fill fraction for the track.
            ReskinDraw.sliderTrack(g, x, y, w, h,
                    (float) field_22753, hover, field_22763);
        }
    }

    /** Repaints the label on the theme's text colours in dark mode, same mapping as the button's. */
    @ModifyArg(
            method = "method_48579",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_357;method_49604(Lnet/minecraft/class_332;Lnet/minecraft/class_327;II)V"),
            index = 3,
            require = 0)
    private int slate$textColor(int color) {
        if (!Reskin.dark()) return color;
        // Same mapping as the button: only exact white and A0A0A0 are replaced, and alpha is kept.
        int rgb = color & 0xFFFFFF, a = color & 0xFF000000;
        if (rgb == 0xFFFFFF) return a | (Theme.current().palette().text() & 0xFFFFFF);
        if (rgb == 0xA0A0A0) return a | (Theme.current().palette().textDim() & 0xFFFFFF);
        return color;
    }
}
