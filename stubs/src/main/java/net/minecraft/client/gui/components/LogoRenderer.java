// Stand-in for Minecraft's LogoRenderer: the game's logo at the top of the title screen (a grey box).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class LogoRenderer {
    public static final ResourceLocation MINECRAFT_LOGO = ResourceLocation.withDefaultNamespace("textures/gui/title/minecraft.png");

    public void renderLogo(GuiGraphics guiGraphics, int screenWidth, float transparency) {
        guiGraphics.setColor(1.0F, 1.0F, 1.0F, transparency);
        // Minecraft also draws the edition banner below.
        guiGraphics.blit(MINECRAFT_LOGO, screenWidth / 2 - 128, 30, 0.0F, 0.0F, 256, 44, 256, 64);
        guiGraphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
