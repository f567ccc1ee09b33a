/*
 * Wraps two calls inside the waypoint label render: the coloured-rect fill for the label
 * background and the text draw. Both checks read the minimap style on every call, so a style
 * change applies from the next label drawn. When the style is off, each wrapper forwards its
 * arguments unchanged. When it is on, only the colour arguments are replaced and position, size,
 * matrix, shadow and buffers pass through as given.
 */
package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroMinimapDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Recolours the in-world waypoint labels drawn by renderWaypointLabel
 * while the minimap is styled: the label's background rect takes the
 * plate colour and its text takes the label text colour.
 */
@Pseudo
@Mixin(targets = "xaero/hud/minimap/waypoint/render/world/WaypointWorldRenderer", remap = false)
public abstract class XaeroWaypointWorldRendererMixin {

    @WrapOperation(method = "renderWaypointLabel", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaero/hud/render/util/RenderBufferUtil;addColoredRect"))
    private void slate$plate(final Matrix4f matrix, final class_4588 consumer,
            final float x, final float y, final int w, final int h,
            final float r, final float g, final float b,
            final float a, final Operation<Void> original) {
        // The incoming r, g, b and a floats are used only on this unstyled path. The styled path
        // below ignores them completely.
        if (!XaeroStyle.minimap()) {
            original.call(matrix, consumer, x, y, w, h, r, g, b, a);
            return;
        }
        // Plate colour is packed ARGB.
        final int plate = XaeroMinimapDraw.labelPlate();
        // Unpacks the ARGB int into four floats between 0 and 1. For 0x80FF4000 this gives r =
        // 255/255 = 1.0, g = 64/255 ≈ 0.251, b = 0 and a = 128/255 ≈ 0.502. Alpha uses >>> because
        // a high alpha byte makes the int negative. With >> the same value would sign-extend to
        // -128 and give a negative alpha.
        original.call(matrix, consumer, x, y, w, h,
                ((plate >> 16) & 0xFF) / 255f, ((plate >> 8) & 0xFF) / 255f,
                (plate & 0xFF) / 255f, (plate >>> 24) / 255f);
    }

    @WrapOperation(method = "renderWaypointLabel", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaero/common/misc/Misc;drawNormalText"))
    private void slate$text(final class_4587 pose, final String text,
            final float x, final float y, final int color, final boolean shadow,
            final class_4597.class_4598 buffers, final Operation<Void> original) {
        // The text is still drawn by the original call. Only its colour is swapped, so shadow and
        // buffers behave as before.
        original.call(pose, text, x, y,
                XaeroStyle.minimap() ? XaeroMinimapDraw.labelText() : color,
                shadow, buffers);
    }
}
