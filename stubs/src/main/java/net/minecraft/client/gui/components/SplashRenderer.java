// Stand-in for Minecraft's SplashRenderer: the splash line beside the title screen's logo.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class SplashRenderer {
    private final String splash;

    public SplashRenderer(String splash) {
        this.splash = splash;
    }

    public void render(GuiGraphics guiGraphics, int screenWidth, Font font, int color) {
        // Drawn flat; Minecraft tilts it.
        guiGraphics.drawCenteredString(font, splash, screenWidth / 2 + 90, 70, 0xFFFF00 | color);
    }
}
