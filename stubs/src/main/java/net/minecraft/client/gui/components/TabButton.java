// Stand-in for Minecraft's TabButton: the button of one tab; pressing it opens the tab. The open tab's
// button is drawn selected.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.resources.ResourceLocation;

public class TabButton extends AbstractWidget {
    private static final ResourceLocation TAB = ResourceLocation.withDefaultNamespace("widget/tab");
    private final TabManager tabManager;
    private final Tab tab;

    public TabButton(TabManager tabManager, Tab tab, int width, int height) {
        super(0, 0, width, height, tab.getTabTitle());
        this.tabManager = tabManager;
        this.tab = tab;
    }

    public Tab tab() {
        return tab;
    }

    public boolean isSelected() {
        return tabManager.getCurrentTab() == tab;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws one sprite in every state, where Minecraft chooses the tab sprite by
        // whether the tab is selected and whether it is hovered or focused.
        guiGraphics.blitSprite(TAB, getX(), getY(), width, height);
        int color = active ? -1 : -6250336;
        renderString(guiGraphics, Minecraft.getInstance().font, color);
        if (isSelected()) {
            guiGraphics.fill(getX() + 2, getBottom() - 3, getRight() - 2, getBottom() - 2, color);
        }
    }

    @Override
    public void renderString(GuiGraphics guiGraphics, Font font, int color) {
        int top = getY() + (isSelected() ? 0 : 3);
        renderScrollingString(guiGraphics, font, getMessage(), getX() + 1, top, getRight() - 1, top + height - 4, color);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        tabManager.setCurrentTab(tab, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
