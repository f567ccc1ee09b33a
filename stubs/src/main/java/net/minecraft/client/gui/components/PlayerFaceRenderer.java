// Stand-in for Minecraft's PlayerFaceRenderer: draws a player's face from a skin texture (face, then the hat
// layer over it, flipped when the player is upside down).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics guiGraphics, ResourceLocation skin, int x, int y, int size, boolean drawHat,
                            boolean upsideDown) {
        int v = 8 + (upsideDown ? 8 : 0);
        int vh = 8 * (upsideDown ? -1 : 1);
        guiGraphics.blit(skin, x, y, size, size, 8.0F, v, 8, vh, 64, 64);
        if (drawHat) guiGraphics.blit(skin, x, y, size, size, 40.0F, v, 8, vh, 64, 64);
    }
}
