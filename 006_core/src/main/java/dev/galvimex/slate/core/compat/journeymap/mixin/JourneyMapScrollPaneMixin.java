package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Dark grounds and arrows for JourneyMap's scroll panes and dropdown items.
 */
@SuppressWarnings("unused")
@Pseudo
@Mixin(
        targets = {
                "journeymap/client/ui/component/ScrollPane",
                "journeymap/client/ui/component/dropdown/DropDownItem",
        },
        remap = false)
public abstract class JourneyMapScrollPaneMixin {
    /**
     * On dark screens the background rectangle becomes a menu plate; rectangles
     * one pixel or thinner are not drawn at all.
     */
    @WrapOperation(
            method = "renderBackground",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle"),
            require = 0)
    private void slate$ground(class_332 g, double x, double y, double w, double h, int color, float alpha,
                              Operation<Void> original) {
        // Light screens draw the original rectangle with its colour and alpha.
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, x, y, w, h, color, alpha);
            return;
        }
        // Rectangles one pixel wide or high, or thinner, are skipped entirely on dark screens, so
        // they leave no line over the plate.
        if (w <= 1.0 || h <= 1.0) {
            return;
        }
        // Position is floored and size is ceiled, so the plate covers the fractional rectangle.
        // For example, x 2.5 and w 10.2 give x 2 and w 11.
        JourneyMapDraw.menuPlate(g, (int) Math.floor(x), (int) Math.floor(y), (int) Math.ceil(w),
                (int) Math.ceil(h));
    }

    /**
     * On dark screens the decoration arrow takes Slate's menu arrow colour,
     * lit while the widget is hovered, and drops its shadow.
     */
    @WrapOperation(
            method = "renderSpecialDecoration",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawCenteredLabel"),
            require = 0)
    private void slate$arrow(class_332 g, String text, double x, double y,
                             Integer bgColor, float bgAlpha,
                             Integer color, float alpha,
                             double fontScale, boolean shadow,
                             Operation<Void> original) {
        // Light screens keep the original colour and shadow.
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, text, x, y, bgColor, bgAlpha, color, alpha, fontScale, shadow);
            return;
        }
        // A cast through Object is needed because the mixin class itself is not a widget at
        // compile time.
        Object self = this;
        // Targets that are not widgets are never lit.
        boolean lit = self instanceof class_339 widget && widget.method_25367();
        // Only the colour and shadow change; the background and alpha pass through.
        original.call(g, text, x, y, bgColor, bgAlpha, JourneyMapDraw.menuArrow(lit), alpha, fontScale, false);
    }
}
