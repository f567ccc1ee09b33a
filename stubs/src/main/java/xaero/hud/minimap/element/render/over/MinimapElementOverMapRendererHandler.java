// Stand-in for Xaero's MinimapElementOverMapRendererHandler: draws the marks over the minimap's map.
package xaero.hud.minimap.element.render.over;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

/** Draws the elements over the minimap's map. */
public class MinimapElementOverMapRendererHandler {
    /** Gets ready for a frame; the stand-in has nothing to ready. */
    public void prepareRender() {
    }

    /** Draws the marks; the stand-in draws nothing. */
    public void render(GuiGraphics g, Vec3 pos, float partial, RenderTarget framebuffer, double scale,
                       ResourceKey<?> dimension) {
    }
}
