// Stand-in for Xaero's MinimapRendererHelper: the minimap's drawing helper, named by the project only as a type.
package xaero.common.minimap.render;

/** Draws parts of the minimap. */
public class MinimapRendererHelper {

    /** Draws a textured quad of the minimap's frame. */
    public void drawMyTexturedModalRectPre(com.mojang.blaze3d.vertex.PoseStack pose, float x, float y, int u, int v,
                                           float w, float h, float texH, float texSize, float discardAlpha) {
    }

    /** Draws the round minimap's picture inside its square. */
    public void drawTexturedElipseInsideRectangle(com.mojang.blaze3d.vertex.PoseStack pose, double startAngle, int sides,
                                                  float x, float y, int u, int v, float width, float texSize) {
    }
}
