/*
 * Wraps four calls inside Xaero's minimap render so the 3D minimap can take over while
 * Map3dSwitch.minimapLive is set. The chunk pass is offered to Minimap3d.xaero first, and the two
 * frame-drawing calls report the on-screen map width to Minimap3d.drawn. The over-map element pass
 * is then dropped while Minimap3d.showing() is true. Each wrapper has require = 0, so the mod
 * still loads when a target call is not found, and @Pseudo lets it load without the Xaero class
 * present.
 */
package dev.galvimex.slate.menu.client.map3d.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.menu.client.map3d.Map3dSwitch;
import dev.galvimex.slate.menu.client.map3d.Minimap3d;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapRenderer;
import xaero.common.minimap.render.MinimapRendererHelper;
import xaero.common.settings.ModSettings;
import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;
import xaero.hud.minimap.module.MinimapSession;

/**
 * The Xaero land render: when the 3D minimap takes over, skip the flat chunk
 * pass, report the size the map is drawn at, and skip the over-map marks while
 * the 3D map is showing.
 */
@Mixin(targets = "xaero/common/minimap/render/MinimapRenderer", remap = false)
@Pseudo
public abstract class XaeroMinimap3dMixin {

    /**
     * Hands the 3D minimap the player's x and z, the map size and size fix, the current zoom, the
     * rotation sin and cos, and the cave, round and dimension-scale flags.
     */
    @WrapOperation(method = "renderMinimap", require = 0,
            at = @At(value = "INVOKE", target = "Lxaero/common/minimap/render/MinimapRenderer;renderChunks"))
    private void slate$land(MinimapRenderer self, MinimapSession session, class_332 g,
            MinimapProcessor processor, class_243 pos, class_5321<?> dimension, double dimScale,
            int size, int bufferSize, float sizeFix, float partial, int light, boolean flag,
            boolean lockedNorth, int shape, double sin, double cos, boolean cave, boolean round,
            ModSettings settings, CustomVertexConsumers consumers, Operation<Void> original) {
        if (Map3dSwitch.minimapLive) {
            g.method_51452();
            // A true return means the 3D pass drew the land, so the flat chunk render is skipped;
            // false falls through to the original call.
            if (Minimap3d.xaero(pos.field_1352, pos.field_1350, size, sizeFix, self.getZoom(),
                    sin, cos, cave, round, dimScale)) {
                return;
            }
        }
        original.call(self, session, g, processor, pos, dimension, dimScale, size, bufferSize,
                sizeFix, partial, light, flag, lockedNorth, shape, sin, cos, cave, round,
                settings, consumers);
    }

    @WrapOperation(method = "renderMinimap", require = 0,
            at = @At(value = "INVOKE", target = "Lxaero/common/minimap/render/MinimapRendererHelper;drawMyTexturedModalRectPre"))
    private void slate$square(MinimapRendererHelper helper, class_4587 pose, float x, float y,
            int u, int v, float w, float h, float texH, float texSize, float discardAlpha,
            Operation<Void> original) {
        if (Map3dSwitch.minimapLive && w > 0) {
            // Reports the width in screen units by multiplying by the pose matrix's m00 entry: a
            // pose scale of 2 and w of 64 reports 128. Zero or negative widths are never reported.
            Minimap3d.drawn(pose.method_23760().method_23761().m00() * w);
        }
        // The square frame is always drawn, even while the 3D map is live.
        original.call(helper, pose, x, y, u, v, w, h, texH, texSize, discardAlpha);
    }

    @WrapOperation(method = "renderMinimap", require = 0,
            at = @At(value = "INVOKE", target = "Lxaero/common/minimap/render/MinimapRendererHelper;drawTexturedElipseInsideRectangle"))
    private void slate$round(MinimapRendererHelper helper, class_4587 pose, double startAngle,
            int sides, float x, float y, int u, int v, float width, float texSize,
            Operation<Void> original) {
        if (Map3dSwitch.minimapLive && width > 0) {
            // The same width report as the square frame, for round minimaps.
            Minimap3d.drawn(pose.method_23760().method_23761().m00() * width);
        }
        original.call(helper, pose, startAngle, sides, x, y, u, v, width, texSize);
    }

    @WrapOperation(method = "renderMinimap", require = 0,
            at = @At(value = "INVOKE", target = "Lxaero/hud/minimap/element/render/over/MinimapElementOverMapRendererHandler;render"))
    private void slate$marks(MinimapElementOverMapRendererHandler handler, class_332 g,
            class_243 pos, float partial, class_276 framebuffer, double scale,
            class_5321<?> dimension, Operation<Void> original) {
        // Both conditions are needed: while live but not yet showing, the marks are still drawn
        // over the flat map.
        if (Map3dSwitch.minimapLive && Minimap3d.showing()) {
            return; // skipped while the 3D map is showing
        }
        original.call(handler, g, pos, partial, framebuffer, scale, dimension);
    }
}
