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

/**
 * Lays out, draws and switches tabs much as Minecraft's bar does, but gives the narrator nothing
 * about the tabs.
 */
public class TabNavigationBar extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    private final LinearLayout layout = LinearLayout.horizontal();
    private int width;
    private final ImmutableList<TabButton> tabButtons;
    private final TabManager tabManager;
    private final List<Tab> tabs;

    public TabNavigationBar(int width, TabManager tabManager, Iterable<Tab> tabs) {
        this.width = width;
        this.tabManager = tabManager;
        this.tabs = ImmutableList.copyOf(tabs);
        ImmutableList.Builder<TabButton> buttons = ImmutableList.builder();
        for (Tab tab : tabs) {
            buttons.add(layout.addChild(new TabButton(tabManager, tab, 0, 24)));
        }
        this.tabButtons = buttons.build();
    }

    public static Builder builder(TabManager tabManager, int width) {
        return new Builder(tabManager, width);
    }

    /** Opens the tab at the index. */
    public void selectTab(int index, boolean playClickSound) {
        tabManager.setCurrentTab(tabs.get(index), playClickSound);
    }

    /** Ctrl+Tab (Shift for back) and Ctrl+1..9 open another tab. */
    public boolean keyPressed(int keyCode) {
        if (!net.minecraft.client.gui.screens.Screen.hasControlDown() || tabs.isEmpty()) return false;
        int at = tabs.indexOf(tabManager.getCurrentTab());
        if (keyCode == 258) {
            int step = net.minecraft.client.gui.screens.Screen.hasShiftDown() ? -1 : 1;
            selectTab(Math.floorMod(at + step, tabs.size()), true);
            return true;
        }
        if (keyCode >= 49 && keyCode <= 57 && keyCode - 49 < tabs.size()) {
            selectTab(keyCode - 49, true);
            return true;
        }
        return false;
    }

    /** Where the bar lies: the full width, as tall as its buttons. */
    public net.minecraft.client.gui.navigation.ScreenRectangle getRectangle() {
        return new net.minecraft.client.gui.navigation.ScreenRectangle(0, layout.getY(), width, layout.getHeight());
    }

    public static class Builder {
        private final TabManager tabManager;
        private final int width;
        private final List<Tab> tabs = new java.util.ArrayList<>();

        Builder(TabManager tabManager, int width) {
            this.tabManager = tabManager;
            this.width = width;
        }

        public Builder addTabs(Tab... tabs) {
            this.tabs.addAll(List.of(tabs));
            return this;
        }

        public TabNavigationBar build() {
            return new TabNavigationBar(width, tabManager, tabs);
        }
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

    /**
     * Always NONE, and updateNarration adds nothing; Minecraft's bar takes its priority from its
     * tab buttons and narrates the focused tab with its place among the tabs.
     */
    @Override
    public NarrationPriority narrationPriority() {
        return NarrationPriority.NONE;
    }

    @Override
    public void updateNarration(NarrationElementOutput output) {
    }
}
