// Stand-in for Minecraft's LoadingOverlay: the loading screen over the game while resources load,
// drawn as its plain red ground.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;

    public LoadingOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, guiGraphics.guiWidth(), guiGraphics.guiHeight(), 0xFFEF323D);
    }
}
