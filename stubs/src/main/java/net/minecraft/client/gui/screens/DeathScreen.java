// Stand-in for Minecraft's DeathScreen: shown when the player dies, naming the cause; hardcore worlds offer no respawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws the title and cause over a flat red tint, without Minecraft's respawn buttons or score
 * line.
 */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, width, height, 0x60500000);
        guiGraphics.drawCenteredString(font, title, width / 2, 30, 0xFFFFFF);
        if (causeOfDeath != null) guiGraphics.drawCenteredString(font, causeOfDeath, width / 2, 85, 0xFFFFFF);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
