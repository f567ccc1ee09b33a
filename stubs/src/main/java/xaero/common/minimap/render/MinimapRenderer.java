// Stand-in for Xaero's MinimapRenderer: draws the minimap; the project wraps calls inside its renderMinimap.
package xaero.common.minimap.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.settings.ModSettings;
import xaero.hud.minimap.module.MinimapSession;

/** Draws the minimap. */
public class MinimapRenderer {
    private double zoom = 1.0;

    /** Blocks per minimap pixel, inverted: 2 shows twice as close. */
    public double getZoom() {
        // Always 1.0 here because nothing sets zoom, while Xaero's follows the player's zoom
        // setting.
        return zoom;
    }

    /** Draws the whole minimap; the stand-in draws nothing. */
    public void renderMinimap(MinimapSession session, GuiGraphics g, MinimapProcessor processor, int x, int y,
                              int width, int height, double scale, int size, float partial,
                              CustomVertexConsumers consumers) {
    }

    /** Draws the map's chunks; the stand-in draws nothing. */
    public void renderChunks(MinimapSession session, GuiGraphics g, MinimapProcessor processor, Vec3 pos,
                             ResourceKey<?> dimension, double dimScale, int size, int bufferSize, float sizeFix,
                             float partial, int light, boolean flag, boolean lockedNorth, int shape, double sin,
                             double cos, boolean cave, boolean round, ModSettings settings,
                             CustomVertexConsumers consumers) {
    }
}
