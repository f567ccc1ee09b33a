// Stand-in for Minecraft's TitleScreen: the main menu, drawn as the panorama background with the logo (and
// a splash line, when one was chosen) over it, then its widgets.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private final LogoRenderer logoRenderer = new LogoRenderer();
    private SplashRenderer splash;
    private float panoramaFade = 1.0F;

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void renderPanorama(GuiGraphics guiGraphics, float partialTick) {
        PANORAMA.render(guiGraphics, width, height, panoramaFade, partialTick);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        logoRenderer.renderLogo(guiGraphics, width, 1.0F);
        if (splash != null) splash.render(guiGraphics, width, font, 0xFF000000);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
