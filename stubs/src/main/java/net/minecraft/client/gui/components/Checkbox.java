// Stand-in for Minecraft's Checkbox: a box with a label that a press ticks or clears.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws the box with plain fills and a white square when ticked, where Minecraft
        // draws it from checkbox sprites.
        int size = Math.min(getHeight(), 17);
        guiGraphics.fill(getX(), getY(), getX() + size, getY() + size, 0xFF000000 | (isFocused() ? 0xFFFFFF : 0xA0A0A0));
        guiGraphics.fill(getX() + 1, getY() + 1, getX() + size - 1, getY() + size - 1, 0xFF000000);
        if (selected) guiGraphics.fill(getX() + 4, getY() + 4, getX() + size - 4, getY() + size - 4, 0xFFFFFFFF);
        guiGraphics.drawString(Minecraft.getInstance().font, getMessage(), getX() + size + 4,
                getY() + (getHeight() - 8) / 2, 0xE0E0E0 | (int) Math.ceil(alpha * 255.0F) << 24);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
