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
 * Restyles the text block the minimap draws over itself.
 *
 * <p>Each line is offered to {@link XaeroMinimapDraw#infoLine}, and the background behind the lines
 * is dropped while the info pass is open.
 */
@Pseudo
@Mixin(targets = "xaero/hud/minimap/info/render/InfoDisplayRenderer", remap = false)
public abstract class XaeroInfoDisplayRendererMixin {

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void slate$begin(CallbackInfo ci) {
        // Nothing is opened when the minimap is not styled, so the hooks below see a closed pass
        // and draw as Xaero does.
        if (!XaeroStyle.minimap()) return;
        XaeroMinimapDraw.infoBegin();
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void slate$end(CallbackInfo ci) {
        // Skips the close when no pass was opened, so infoEnd runs only after infoBegin.
        if (!XaeroMinimapDraw.infoOpen()) return;
        try {
            XaeroMinimapDraw.infoEnd();
        } catch (RuntimeException e) {
            // A failure while closing is reported rather than thrown, so the minimap's own render
            // still returns normally.
            XaeroStyle.failed(1, "the minimap's text", e);
        }
    }

    /** A line that {@link XaeroMinimapDraw#infoLine} has taken is not drawn again by Xaero. */
    @WrapOperation(
            method = "render",
            at = @At(value = "INVOKE", target = "Lxaero/common/misc/Misc;drawNormalText"),
            require = 0
    )
    private void slate$line(class_4587 g, class_2561 text, float x, float y, int color, boolean shadow,
                             class_4597.class_4598 buf, Operation<Void> keep) {
        // infoLine returns true when it has drawn the line itself; returning here keeps it from
        // being drawn twice.
        if (XaeroMinimapDraw.infoLine(g, buf, text, x, y, color)) return;
        keep.call(g, text, x, y, color, shadow, buf);
    }

    /** The background behind the lines is not drawn while the info pass is open. */
    @WrapOperation(
            method = "render",
            at = @At(value = "INVOKE", target = "Lxaero/hud/render/util/RenderBufferUtil;addColoredRect"),
            require = 0
    )
    private void slate$noBackground(Matrix4f pose, class_4588 out, float x, float y, int w, int h, int rgba, Operation<Void> keep) {
        // Outside an open pass the background is drawn as Xaero asks.
        if (!XaeroMinimapDraw.infoOpen()) keep.call(pose, out, x, y, w, h, rgba);
    }
}
