// Stand-in for Minecraft's TabManager: keeps which tab is open; on a change it takes the old tab's widgets
// off the screen, puts the new tab's on, and lays the new tab out in the tab area.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private ScreenRectangle tabArea = ScreenRectangle.empty();
    private Tab currentTab;

    public TabManager() {
        this(w -> { }, w -> { });
    }

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
    }

    public void setTabArea(ScreenRectangle tabArea) {
        this.tabArea = tabArea;
        if (currentTab != null) currentTab.doLayout(tabArea);
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    /**
     * playClickSound is ignored; Minecraft plays the button click when it is true.
     */
    public void setCurrentTab(Tab tab, boolean playClickSound) {
        if (currentTab == tab) return;
        if (currentTab != null) currentTab.visitChildren(removeWidget);
        currentTab = tab;
        tab.visitChildren(addWidget);
        tab.doLayout(tabArea);
    }
}
