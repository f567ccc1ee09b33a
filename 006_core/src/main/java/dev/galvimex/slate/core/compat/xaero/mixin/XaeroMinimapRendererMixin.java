package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroMinimapDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;

import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import xaero.common.minimap.render.MinimapRendererHelper;
import xaero.hud.minimap.common.config.MinimapConfigConstants;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.lib.client.config.ClientConfigManager;
import xaero.lib.common.config.option.ConfigOption;

/**
 * Frames the minimap: the square and the round map each get a frame from {@link XaeroMinimapDraw},
 * and Xaero's own frame setting is overridden while ours is drawn.
 */
@Pseudo
@Mixin(targets = "xaero/common/minimap/render/MinimapRenderer", remap = false)
public abstract class XaeroMinimapRendererMixin {

    /** The square map, drawn and framed by {@link XaeroMinimapDraw}; on failure drawn as Xaero would. */
    @WrapOperation(
            method = "renderMinimap",
            at = @At(
                    value = "INVOKE",
                    target = "Lxaero/common/minimap/render/MinimapRendererHelper;drawMyTexturedModalRectPre"
            ),
            require = 0
    )
    private void slate$squareMap(MinimapRendererHelper that, class_4587 g, float x, float y,
                                 int u, int v, float w, float h, float uv, float s, float rot, Operation<Void> keep) {
        // A box with no width or height is left entirely to Xaero, so the frame is never drawn
        // around an empty map.
        if (!XaeroStyle.minimap() || !XaeroMinimapDraw.frames() || w <= 0 || h <= 0) {
            keep.call(that, g, x, y, u, v, w, h, uv, s, rot);
            return;
        }

        try {
            // Xaero's own draw still runs, but with no height; the map itself and its frame are drawn
            // by XaeroMinimapDraw.
            keep.call(that, g, x, y, u, v, w, 0f, 0f, s, rot);
            XaeroMinimapDraw.squareMap(g, x, y, u, v, w, h, uv, s);
            XaeroMinimapDraw.squareFrame(g, x, y, w, h);
        } catch (RuntimeException e) {
            XaeroStyle.failed(1, "the minimap's frame", e);
            // Redraws with the full size, so the map still appears after a failure; parts drawn
            // before the failure may be drawn twice.
            keep.call(that, g, x, y, u, v, w, h, uv, s, rot);
        }
    }

    /** The round map is drawn as Xaero draws it, then ringed by {@link XaeroMinimapDraw#roundFrame}. */
    @WrapOperation(
            method = "renderMinimap",
            at = @At(
                    value = "INVOKE",
                    target = "Lxaero/common/minimap/render/MinimapRendererHelper;drawTexturedElipseInsideRectangle"
            ),
            require = 0
    )
    private void slate$roundMap(MinimapRendererHelper that, class_4587 g, double startAngle, int sides,
                                float x, float y, int u, int v, float width, float s, Operation<Void> keep) {

        // Xaero's round map is always drawn; the ring is added on top afterward.
        keep.call(that, g, startAngle, sides, x, y, u, v, width, s);
        if (!XaeroStyle.minimap() || !XaeroMinimapDraw.frames()) return;

        try {
            XaeroMinimapDraw.roundFrame(g, startAngle, sides, x, y, width);
        } catch (RuntimeException e) {
            // Only the ring is lost on failure; the map is already drawn.
            XaeroStyle.failed(1, "the minimap's ring", e);
        }
    }

    /**
     * While our frame is drawn, Xaero's frame option reads as the last of its frame choices.
     */
    @WrapOperation(
            method = "renderMinimap",
            at = @At(
                    value = "INVOKE",
                    target = "Lxaero/lib/client/config/ClientConfigManager;getEffective(Lxaero/lib/common/config/option/ConfigOption;)Ljava/lang/Object;"
            ),
            require = 0
    )
    private Object slate$noFrame(ClientConfigManager that, ConfigOption<?> option, Operation<Object> keep) {
        if (XaeroStyle.minimap()) {
            try {
                // takeFramed is asked only for the frame option; other options read as Xaero's
                // config gives them.
                if (option == MinimapProfiledConfigOptions.FRAME && XaeroMinimapDraw.takeFramed()) {
                    return MinimapConfigConstants.FRAME_NAMES.length - 1;
                }
            } catch (LinkageError e) {
                // Xaero's config classes may not match at runtime; the frame setting is then read
                // unchanged.
                XaeroStyle.failed(1, "the minimap's frame setting", e);
            }
        }
        return keep.call(that, option);
    }

}
