// Stand-in for Minecraft's TabNavigationBar: the row of tab buttons across the top of a tabbed screen,
// centred in the given width; clicks go to the buttons.
package net.minecraft.client.gui.components.tabs;

import com.google.common.collect.ImmutableList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;

public class TabNavigationBar extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    private final LinearLayout layout = LinearLayout.horizontal();
    private int width;
    private final ImmutableList<TabButton> tabButtons;

    public TabNavigationBar(int width, TabManager tabManager, Iterable<Tab> tabs) {
        this.width = width;
        ImmutableList.Builder<TabButton> buttons = ImmutableList.builder();
        for (Tab tab : tabs) {
            buttons.add(layout.addChild(new TabButton(tabManager, tab, 0, 24)));
        }
        this.tabButtons = buttons.build();
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /** Shares the width among the buttons (at most 400 in all) and centres the row. */
    public void arrangeElements() {
        int each = Math.min(400, width) / Math.max(1, tabButtons.size());
        for (TabButton button : tabButtons) {
            button.setWidth(each);
        }
        layout.arrangeElements();
        layout.setX((width - layout.getWidth()) / 2);
        layout.setY(0);
        layout.arrangeElements();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return tabButtons;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, width, layout.getY() + layout.getHeight(), 0xFF000000);
        for (TabButton button : tabButtons) {
            button.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public NarrationPriority narrationPriority() {
        return NarrationPriority.NONE;
    }

    @Override
    public void updateNarration(NarrationElementOutput output) {
    }
}
