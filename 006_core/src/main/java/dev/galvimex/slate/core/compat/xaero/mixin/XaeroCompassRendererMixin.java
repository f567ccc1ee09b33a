package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroMinimapDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;

import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restyles the minimap's compass.
 *
 * <p>While a compass pass is open, each letter is handed to {@link XaeroMinimapDraw#compassPass},
 * which decides the colour it is drawn in, and the square Xaero draws behind each letter is dropped.
 */
@Pseudo
@Mixin(targets = "xaero/hud/minimap/compass/render/CompassRenderer", remap = false)
public abstract class XaeroCompassRendererMixin {

    /** Opens the compass pass when the minimap is being styled. */
    @Inject(method = "drawCompass", at = @At("HEAD"), require = 0)
    private void slate$begin(CallbackInfo ci) {
        // The pass is opened only while the minimap is styled; with it closed every hook below
        // hands the call straight back to Xaero.
        if (XaeroStyle.minimap()) {
            XaeroMinimapDraw.compassBegin();
        }
    }

    /** Closes the pass, whether or not it was opened. */
    @Inject(method = "drawCompass", at = @At("RETURN"), require = 0)
    private void slate$end(CallbackInfo ci) {
        // Closing is unconditional so a pass opened earlier cannot stay open into the next frame,
        // even when styling was switched off in between.
        XaeroMinimapDraw.compassEnd();
    }

    /**
     * Each letter goes through {@link XaeroMinimapDraw#compassPass}, which returns the colour to draw
     * it in, or 0 to leave it out. If that fails, the pass is closed and the letter is drawn as Xaero
     * would have drawn it.
     */
    @WrapOperation(method = "drawCompass", at = @At(value = "INVOKE", target = "Lxaero/common/misc/Misc;drawNormalText"), require = 0)
    private void slate$letter(final class_4587 g, final class_2561 text, final float x, final float y,
                              final int worn, final boolean left, final class_4597.class_4598 buf,
                              final Operation<Void> keep) {
        // With no pass open the letter is drawn exactly as Xaero asked, in its own colour.
        if (!XaeroMinimapDraw.compassOpen()) { keep.call(g, text, x, y, worn, left, buf); return; }
        int bright;
        try {
            bright = XaeroMinimapDraw.compassPass(g, buf, x);
        } catch (RuntimeException e) {
            // The pass is closed first so the later letters and squares of this compass fall back
            // to Xaero's drawing instead of failing again.
            XaeroMinimapDraw.compassEnd();
            XaeroStyle.failed(1, "the minimap's compass", e);
            // The letter keeps Xaero's colour, so the failing letter is still drawn.
            bright = worn;
        }
        // A colour of 0 leaves the letter out entirely.
        if (bright != 0) keep.call(g, text, x, y, bright, left, buf);
    }

    /** The square behind each letter is not drawn while the compass pass is open. */
    @WrapOperation(method = "drawCompass", at = @At(value = "INVOKE", target = "Lxaero/hud/render/util/RenderBufferUtil;addColoredRect"), require = 0)
    private void slate$noSquare(final Matrix4f pose, final class_4588 out, final float x, final float y,
                                final int w, final int h, final int color, final Operation<Void> keep) {
        // The square is skipped only while the pass is open, so a pass closed after a failure
        // brings the squares back.
        if (!XaeroMinimapDraw.compassOpen()) keep.call(pose, out, x, y, w, h, color);
    }
}
