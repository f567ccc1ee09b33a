package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import journeymap.client.render.draw.DrawUtil;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dark styling shared by JourneyMap's base screens: wrapped tooltips, the
 * background veil, the title and bottom bars, and the title text.
 */
@SuppressWarnings("unused")
@Pseudo
@Mixin(
        targets = {
                "journeymap/client/ui/component/screens/JmUI",
                "journeymap/client/ui/component/screens/JmUILegacy",
                "journeymap/client/ui/option/OptionScreen"
        },
        remap = false)
public abstract class JourneyMapScreenBaseMixin {
    // ---------------------------------------------------------------------
    // Tooltip body: JourneyMap draws the box as several gradients and the
    // words as their own renders; Slate folds the gradients into one box,
    // then draws the words above it.
    // ---------------------------------------------------------------------

    @Unique private boolean slate$tip;
    // Graphics of the latest tooltip gradient; cleared once the box is drawn, so the box is drawn
    // at most once per tooltip.
    @Unique private class_332 slate$tipGraphics;
    // Running bounds of the tooltip's gradients, widened by min and max as each piece arrives.
    @Unique private int slate$left, slate$top, slate$right, slate$bottom;

    // Reset at the start of each tooltip. The bounds start inverted, so any real gradient narrows
    // them, and a tooltip with no gradients never passes the non-empty box check.
    @Inject(method = "renderWrappedToolTip", at = @At("HEAD"), require = 0)
    private void slate$tipBegin(CallbackInfo ci) {
        this.slate$tip = JourneyMapStyle.screenDark();
        this.slate$tipGraphics = null;
        this.slate$top = Integer.MAX_VALUE;
        this.slate$left = Integer.MAX_VALUE;
        this.slate$bottom = Integer.MIN_VALUE;
        this.slate$right = Integer.MIN_VALUE;
    }

    // Clear the flag so gradients drawn after the tooltip are treated as ordinary backgrounds
    // again.
    @Inject(method = "renderWrappedToolTip", at = @At("RETURN"), require = 0)
    private void slate$tipEnd(CallbackInfo ci) {
        this.slate$tip = false;
        this.slate$tipGraphics = null;
    }

    /**
     * While a tooltip is drawing, its gradient pieces are cancelled and only
     * their combined bounds are kept. Outside a tooltip, the background veil
     * is replaced on dark screens.
     */
    @Inject(method = "drawGradientRect", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$gradient(class_332 g, int left, int top, int right, int bottom,
                                int startColor, int endColor, int z, CallbackInfo ci) {
        // Inside a tooltip every gradient is swallowed, whatever its colours, and only extends the
        // bounds. For example, pieces (10,5)-(90,8) and (9,8)-(91,40) give a box from (9,5) to
        // (91,40).
        if (slate$tip) {
            slate$tipGraphics = g;
            slate$left = Math.min(slate$left, left);
            slate$top = Math.min(slate$top, top);
            slate$right = Math.max(slate$right, right);
            slate$bottom = Math.max(slate$bottom, bottom);
            ci.cancel();
            return;
        }
        // Only gradients that JourneyMapDraw recognises as the veil are replaced; others still
        // draw normally on dark screens.
        if (JourneyMapDraw.isVeil(startColor, endColor) && JourneyMapStyle.screenDark()) {
            JourneyMapDraw.veil(g, left, top, right - left, bottom - top);
            ci.cancel();
        }
    }

    /**
     * Tooltip lines are drawn above the box, in Slate's tooltip colour and
     * without a shadow.
     */
    @WrapOperation(
            method = "renderWrappedToolTip",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_327;method_22942(Lnet/minecraft/class_5481;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)I",
                    remap = true),
            remap = false, require = 0)
    private int slate$tipLine(class_327 font, class_5481 text, float x, float y, int color,
                              boolean shadow, Matrix4f matrix, class_4597 buffers,
                              class_327.class_6415 mode, int background, int light,
                              Operation<Integer> original) {
        // Text drawn outside a tooltip passes through unchanged.
        if (!slate$tip) return original.call(font, text, x, y, color, shadow, matrix, buffers, mode, background, light);
        // The box has to be down before the words are; draw it once, just
        // before the first line.
        if (slate$tipGraphics != null && slate$right > slate$left && slate$bottom > slate$top) {
            // Width and height come from the bounds: left 9 and right 91 give a width of 82.
            JourneyMapDraw.tooltipBox(slate$tipGraphics, slate$left, slate$top,
                    slate$right - slate$left, slate$bottom - slate$top);
            // Nulling the graphics keeps later lines from drawing the box again.
            slate$tipGraphics = null;
        }
        // A copy of the matrix is lifted 301 along z so the words sit in front of the box; the
        // caller's matrix is left unchanged.
        Matrix4f above = new Matrix4f(matrix).translate(0, 0, 301.0F);
        // The forced false below turns the shadow off, whatever the caller asked for.
        class_5481 outlined = JourneyMapDraw.tooltipWords(text);
        return original.call(font, outlined, x, y, JourneyMapDraw.tooltipText(color),
                false, above, buffers, mode, background, light);
    }

    // ---------------------------------------------------------------------
    // The chrome: title bar, bottom bar and title text.
    // ---------------------------------------------------------------------

    /** On dark screens the title and bottom bar rectangles become Slate bars. */
    @WrapOperation(
            method = {"drawTitle", "renderBottomBar"},
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle"),
            require = 0)
    private void slate$bar(class_332 g, double x, double y, double w, double h, int color, float alpha,
                           Operation<Void> original) {
        // On light screens the bar keeps JourneyMap's own colour and alpha.
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, x, y, w, h, color, alpha);
            return;
        }
        // Coordinates are truncated toward zero, and the colour and alpha are ignored.
        JourneyMapDraw.bar(g, (int) x, (int) y, (int) w, (int) h);
    }

    /** Rectangles drawn directly in the screen's render get the same bar treatment. */
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle",
                    remap = false),
            remap = true,
            require = 0)
    private void slate$bars(class_332 g, double x, double y, double w, double h, int color, float alpha,
                            Operation<Void> original) {
        // Same rule as the title and bottom bars, applied to the rectangles in the render method.
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, x, y, w, h, color, alpha);
            return;
        }
        // Truncating casts, as for the other bars.
        JourneyMapDraw.bar(g, (int) x, (int) y, (int) w, (int) h);
    }

    /** On dark screens the title takes Slate's title colour and drops its shadow. */
    @WrapOperation(
            method = "drawTitle",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawLabel"),
            require = 0)
    private void slate$title(class_332 g, String text, double x, double y,
                             DrawUtil.HAlign hAlign, DrawUtil.VAlign vAlign,
                             Integer bgColor, float bgAlpha,
                             Integer color, float alpha,
                             double fontScale, boolean shadow, double rotation,
                             Operation<Void> original) {
        // Light screens keep the original colour and shadow.
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, text, x, y, hAlign, vAlign, bgColor, bgAlpha, color, alpha,
                    fontScale, shadow, rotation);
            return;
        }
        // Only the colour and shadow change; the position, alignment, background and scale pass
        // through.
        original.call(g, text, x, y, hAlign, vAlign, bgColor, bgAlpha,
                JourneyMapDraw.titleColor(color, fontScale), alpha, fontScale, false, rotation);
    }
}
