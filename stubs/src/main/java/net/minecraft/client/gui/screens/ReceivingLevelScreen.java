// Stand-in for Minecraft's ReceivingLevelScreen: "Loading terrain..." while the client waits for the world.
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps Screen's true for closing on Escape and for pausing, where Minecraft's terrain screen
 * returns false for both.
 */
public class ReceivingLevelScreen extends Screen {
    private static final Component DOWNLOADING_TERRAIN_TEXT = Component.translatable("multiplayer.downloadingTerrain");
    private final BooleanSupplier levelReceived;

    public ReceivingLevelScreen(BooleanSupplier levelReceived) {
        super(Component.empty());
        this.levelReceived = levelReceived;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, DOWNLOADING_TERRAIN_TEXT, width / 2, height / 2 - 50, 0xFFFFFF);
    }

    @Override
    public void tick() {
        if (levelReceived.getAsBoolean()) onClose();
    }
}
