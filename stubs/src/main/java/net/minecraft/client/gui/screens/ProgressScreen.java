// Stand-in for Minecraft's ProgressScreen: a heading, a stage line and a percentage while a task runs.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Ignores its argument and has none of Minecraft's progress setters, so only the background is
 * drawn.
 */
public class ProgressScreen extends Screen {
    private Component header;
    private Component stage;
    private int progress;
    private boolean stop;

    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.empty());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (header != null) guiGraphics.drawCenteredString(font, header, width / 2, 70, 0xFFFFFF);
        if (stage != null && progress != 0) {
            guiGraphics.drawCenteredString(font, Component.empty().append(stage).append(" " + progress + "%"), width / 2, 90, 0xFFFFFF);
        }
    }
}
