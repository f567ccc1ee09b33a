// Stand-in for Minecraft's PanoramaRenderer: the title screen's turning panorama. 3D drawing does
// nothing; the turn advances with the frames drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphics;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    public void render(GuiGraphics graphics, int width, int height, float fade, float partialTick) {
        spin = (spin + partialTick * 0.1f) % 360f;
    }
}
