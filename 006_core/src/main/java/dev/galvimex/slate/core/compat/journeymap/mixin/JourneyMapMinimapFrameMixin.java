/*
 * Restyles JourneyMap's minimap frame and its square mask while minimap styling is active. The
 * frame hook reads the frame's position, size, shape and alpha through shadowed fields and draws
 * Slate's frame in place of JourneyMap's. It cancels the original only once Slate's draw has
 * finished without throwing. The mask hook splits the square mask's single quad into stepped rows
 * so the mask's corners match the stepped frame.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapMinimapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_332;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The minimap's frame and mask. The frame is replaced by Slate's square or round frame;
 * the square mask gets stepped corners to match it.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/theme/ThemeMinimapFrame", remap = false)
public abstract class JourneyMapMinimapFrameMixin {

    /**
     * x and y are doubles cast to float for drawing; width and height gate the frame hook, which
     * skips any non-positive size.
     */
    @Shadow
    private double x;

    @Shadow
    private double y;

    @Shadow
    private int width;

    @Shadow
    private int height;

    /**
     * Chooses between squareFrame and roundFrame, and decides whether the mask is stepped.
     */
    @Shadow
    private boolean isSquare;

    @Shadow
    @Final
    private float frameAlpha;

    /**
     * One gate serves both hooks, so frame and mask styling switch on and off together.
     */
    @Unique
    private static boolean slate$on() {
        return JourneyMapStyle.paintsMinimap();
    }

    /** Draws Slate's frame; if that fails, JourneyMap's own frame is drawn instead. */
    @SuppressWarnings("target")
    @Inject(method = "drawFrame", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$frame(
            class_332 g, CallbackInfo ci) {
        if (slate$on() && width > 0 && height > 0) {
            try {
                if (isSquare) {
                    JourneyMapMinimapDraw.squareFrame(g, (float) x, (float) y, width, height, frameAlpha);
                } else {
                    // The round frame takes only width as its size; height is not passed.
                    JourneyMapMinimapDraw.roundFrame(g, (float) x, (float) y, width, frameAlpha);
                }
            } catch (RuntimeException | LinkageError e) {
                // Returning without cancelling lets JourneyMap's own drawFrame run, so a failure
                // still leaves a frame on screen. LinkageError also covers classes or methods
                // missing at runtime.
                JourneyMapStyle.failed(2, "the minimap's frame", e);
                return;
            }
            // Reached only after Slate's frame has drawn without throwing.
            ci.cancel();
        }
    }

    /** Only the unrotated square mask is stepped. */
    @SuppressWarnings("target")
    @WrapOperation(
            method = "drawMask",
            at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawUtil;drawQuad"),
            require = 0)
    private void slate$mask(
            class_332 g,
            class_4588 consumer,
            int color,
            float alpha,
            double qx,
            double qy,
            double qw,
            double qh,
            double rotation,
            boolean flip,
            Operation<Void> original) {
        // Round, unstyled or rotated masks go through the original single quad untouched.
        if (!isSquare || !slate$on() || rotation != 0) {
            original.call(g, consumer, color, alpha, qx, qy, qw, qh, rotation, flip);
            return;
        }
        Matrix4f pose = g.method_51448().method_23760().method_23761();
        int steps = JourneyMapMinimapDraw.mapSteps(pose, (float) qw, (float) qh);
        // steps and the row height p both come from the current pose matrix, so insets and row
        // offsets are multiples of p in the quad's own units.
        double p = JourneyMapMinimapDraw.pixel(pose);
        // One-pixel rows at top and bottom, each inset further towards the corner, then the body.
        for (int i = 0; i < steps; i++) {
            // With steps=3, p=0.5 and a 100 by 100 quad at 0,0: i=0 draws rows at y=0 and y=99.5
            // inset by 1.5, and i=2 draws rows at y=1 and y=98.5 inset by 0.5. The body then
            // starts at y=1.5 with height 97.
            double inset = (steps - i) * p;
            original.call(g, consumer, color, alpha, qx + inset, qy + i * p, qw - 2 * inset, p, rotation, flip);
            original.call(
                    g, consumer, color, alpha, qx + inset, qy + qh - (i + 1) * p, qw - 2 * inset, p, rotation, flip);
        }
        original.call(g, consumer, color, alpha, qx, qy + steps * p, qw, qh - 2 * steps * p, rotation, flip);
    }
}
