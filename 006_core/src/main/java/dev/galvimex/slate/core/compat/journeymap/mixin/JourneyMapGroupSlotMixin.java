package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The hovered and chosen backgrounds of a waypoint group row. On dark screens the hover
 * background is drawn as Slate's hover row, and the chosen row's own rectangles are skipped
 * since the group panel paints the selection.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/waypointmanager/group/GroupSlot", remap = false)
public abstract class JourneyMapGroupSlotMixin {

    @Shadow
    boolean selected;

    /**
     * Wraps the first rectangle drawn by the row render, which holds the hover background; ordinal
     * 1 is handled separately below.
     */
    @WrapOperation(
            method = "method_25343",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle",
                            ordinal = 0,
                            remap = false),
            remap = true,
            require = 0)
    private void slate$ground(
            class_332 g,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> original) {
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, x, y, w, h, color, alpha);
            return;
        }
        // A chosen row is already painted by the group panel.
        if (selected) {
            // Drops the background entirely for a chosen row so it does not cover the panel's
            // band.
            return;
        }
        // Only the fully opaque background is the hover one; it is widened to whole pixels.
        if (alpha >= 1.0F) {
            // Floor of the origin and ceiling of the size: x 3.4 with width 10.2 becomes x 3,
            // width 11.
            JourneyMapDraw.rowHover(g, (int) Math.floor(x), (int) Math.floor(y), (int) Math.ceil(w), (int) Math.ceil(h));
        } else {
            original.call(g, x, y, w, h, color, alpha);
        }
    }

    /**
     * The second rectangle is the chosen row's own fill; on dark screens it is skipped since the
     * group panel paints the selection.
     */
    @WrapOperation(
            method = "method_25343",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle",
                            ordinal = 1,
                            remap = false),
            remap = true,
            require = 0)
    private void slate$chosen(
            class_332 g,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> original) {
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, x, y, w, h, color, alpha);
        }
    }
}
