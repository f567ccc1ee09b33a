/*
 * Restyles JourneyMap's label drawing by catching the rectangle and text calls inside its label
 * methods. Each background handler hands its call to slate$chip. slate$chip either forwards the
 * call untouched or splits it into stepped one-unit rows plus a body, all drawn through the same
 * wrapped call. slate$row picks the plain or vertex-consumer overload by which Operation is
 * non-null. The text handlers pass their call on with a Slate colour and no shadow. Rule
 * recolouring is separate: it edits the colour argument at the head of drawRectangle itself and is
 * gated on paintsScreen, while the plate and text paths are gated on paints.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * JourneyMap's labels: their flat background rectangles are drawn as rounded plates in
 * Slate's colour, and their text in Slate's colour without a shadow.
 */
@Pseudo
@Mixin(targets = "journeymap/client/render/draw/DrawUtil", remap = false)
public abstract class JourneyMapLabelMixin {

    /** Recolours rectangles that are thin rules to Slate's pane edge. */
    @Inject(
            method = "drawRectangle(Lnet/minecraft/class_332;DDDDIF)V",
            at = @At("HEAD"),
            require = 0)
    private static void slate$rule(
            CallbackInfo ci,
            @Local(argsOnly = true, ordinal = 2) double w,
            @Local(argsOnly = true, ordinal = 3) double h,
            @Local(argsOnly = true) LocalIntRef color) {
        // w and h are the third and fourth double arguments, after x and y, and the colour is the
        // method's only int argument, so LocalIntRef rewrites it in place before the body reads
        // it. Because this hook sits in drawRectangle itself, it also sees every plain-overload
        // row that slate$chip draws.
        if (JourneyMapDraw.isRule(w, h, color.get()) && JourneyMapStyle.paintsScreen()) {
            // Only the colour changes; position, size and alpha pass through as given.
            color.set(JourneyMapDraw.paneEdge());
        }
    }

    /** The background behind a label, drawn as a rounded plate. */
    @WrapOperation(
            method = {
                "drawLabel(Lnet/minecraft/class_332;Ljava/lang/String;DDLjourneymap/client/render/draw/DrawUtil$HAlign;Ljourneymap/client/render/draw/DrawUtil$VAlign;Ljava/lang/Integer;FIFDZ)V",
                "drawLabels",
            },
            at = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle"),
            require = 0)
    private static void slate$plate(
            class_332 g,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> original) {
        // Every drawRectangle call in drawLabel and drawLabels arrives here; passing plain with a
        // null batched makes slate$row use the immediate overload, so the null consumer is never
        // read.
        slate$chip(g, null, x, y, w, h, color, alpha, original, null);
    }

    /** The themed label's background, drawn through the immediate overload. */
    @WrapOperation(
            method = "drawBatchLabel(Lnet/minecraft/class_332;Lnet/minecraft/class_2561;Ljourneymap/client/ui/theme/Theme$LabelSpec;DDLjourneymap/client/render/draw/DrawUtil$HAlign;Ljourneymap/client/render/draw/DrawUtil$VAlign;DD)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle"),
            slice = @Slice(to = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/client/cartography/color/RGB;toArbg(IF)I")),
            require = 0)
    private static void slate$themedPlate(
            class_332 g,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> original) {
        // The slice ends at the first toArbg call, so only the rectangle calls before that point
        // in drawBatchLabel are wrapped by this handler.
        slate$chip(g, null, x, y, w, h, color, alpha, original, null);
    }

    /** The themed label's background, drawn through the overload that takes a vertex consumer. */
    @SuppressWarnings("target")
    @WrapOperation(
            method = "drawBatchLabel(Lnet/minecraft/class_332;Lnet/minecraft/class_2561;Ljourneymap/client/ui/theme/Theme$LabelSpec;DDLjourneymap/client/render/draw/DrawUtil$HAlign;Ljourneymap/client/render/draw/DrawUtil$VAlign;DD)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle"),
            slice = @Slice(to = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/client/cartography/color/RGB;toArgb(IF)I")),
            require = 0)
    private static void slate$batchPlate(
            class_332 g,
            class_4588 consumer,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> original) {
        // Here the roles swap: plain is null and batched carries the wrapped call, so every row
        // goes out through the consumer overload with this same consumer. This slice ends at the
        // first toArgb call instead.
        slate$chip(g, consumer, x, y, w, h, color, alpha, null, original);
    }

    /** One plate, widened by two pixels on each side with stepped corners; empty or unstyled
     * rectangles are drawn as they were. */
    @Unique
    private static void slate$chip(
            class_332 g,
            class_4588 consumer,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> plain,
            Operation<Void> batched) {
        // An unstyled rectangle, or one with zero or negative width or height, is forwarded once
        // with its original colour, so nothing is widened or recoloured.
        if (!JourneyMapStyle.paints() || w <= 0 || h <= 0) {
            slate$row(g, consumer, x, y, w, h, color, alpha, plain, batched);
            return;
        }
        // The plate grows by two on each side: for x=10 and w=30, the full-width body spans from
        // left=8 with width=34.
        int rgb = JourneyMapDraw.plateRgb(color);
        double left = x - 2;
        double width = w + 4;
        // With steps=2, y=20 and h=9: i=0 (inset 2) draws rows 20 and 28 at x=10 with width 30;
        // i=1 (inset 1) draws rows 21 and 27 at x=9 with width 32. The body then fills rows 22 to
        // 26 at full width, so the outermost row is inset most and the corners step inwards.
        int steps = JourneyMapDraw.plateSteps(h);
        for (int i = 0; i < steps; i++) {
            int inset = steps - i;
            // Matching top and bottom rows, each inset further towards the corner.
            slate$row(g, consumer, left + inset, y + i, width - 2 * inset, 1, rgb, alpha, plain, batched);
            slate$row(g, consumer, left + inset, y + h - i - 1, width - 2 * inset, 1, rgb, alpha, plain, batched);
        }
        // The body starts below the last top step and is 2*steps shorter than h. When h is at
        // least twice steps, the rows and body tile the original height without overlapping, so a
        // translucent alpha is not stacked.
        slate$row(g, consumer, left, y + steps, width, h - 2 * steps, rgb, alpha, plain, batched);
    }

    /** Draws one rectangle through whichever of the two wrapped calls is present. */
    @Unique
    private static void slate$row(
            class_332 g,
            class_4588 consumer,
            double x,
            double y,
            double w,
            double h,
            int color,
            float alpha,
            Operation<Void> plain,
            Operation<Void> batched) {
        // Each caller passes exactly one non-null Operation; consumer is read only on the batched
        // path.
        if (plain != null) {
            plain.call(g, x, y, w, h, color, alpha);
        } else {
            batched.call(g, consumer, x, y, w, h, color, alpha);
        }
    }

    /** Label text in Slate's colour, without a shadow. */
    @SuppressWarnings("target")
    @WrapOperation(
            method = {
                "drawLabel(Lnet/minecraft/class_332;Ljava/lang/String;DDLjourneymap/client/render/draw/DrawUtil$HAlign;Ljourneymap/client/render/draw/DrawUtil$VAlign;Ljava/lang/Integer;FIFDZ)V",
                "drawBatchLabel(Lnet/minecraft/class_332;Lnet/minecraft/class_2561;Ljourneymap/client/ui/theme/Theme$LabelSpec;DDLjourneymap/client/render/draw/DrawUtil$HAlign;Ljourneymap/client/render/draw/DrawUtil$VAlign;DD)V",
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)I",
                    remap = true),
            remap = false,
            require = 0)
    private static int slate$text(
            class_332 g,
            class_327 font,
            class_2561 text,
            int x,
            int y,
            int color,
            boolean shadow,
            Operation<Integer> original) {
        // Unstyled labels keep their own colour and shadow flag.
        if (!JourneyMapStyle.paints()) {
            return original.call(g, font, text, x, y, color, shadow);
        }
        // Only the colour, mapped through textArgb, and the shadow flag change; the font, text and
        // position pass through unchanged.
        return original.call(g, font, text, x, y, JourneyMapDraw.textArgb(color), false);
    }

    /** Batched label text in Slate's colour, without a shadow. */
    @SuppressWarnings("target")
    @WrapOperation(
            method = "drawBatchLabel(Lnet/minecraft/class_332;Lnet/minecraft/class_2561;Ljourneymap/client/ui/theme/Theme$LabelSpec;DDLjourneymap/client/render/draw/DrawUtil$HAlign;Ljourneymap/client/render/draw/DrawUtil$VAlign;DD)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_327;method_30882(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)I",
                    remap = true),
            remap = false,
            require = 0)
    private static int slate$batchText(
            class_327 font,
            class_2561 text,
            float x,
            float y,
            int color,
            boolean shadow,
            Matrix4f matrix,
            class_4597 buffers,
            class_327.class_6415 mode,
            int background,
            int light,
            Operation<Integer> original) {
        if (!JourneyMapStyle.paints()) {
            return original.call(
                    font, text, x, y, color, shadow, matrix, buffers, mode, background, light);
        }
        // Same rule as slate$text, applied to the font-level batched draw; the matrix, buffers,
        // display mode, background and light pass through untouched.
        return original.call(
                font, text, x, y, JourneyMapDraw.textArgb(color), false, matrix, buffers, mode, background, light);
    }
}
