// Stand-in for Minecraft's TabManager: keeps which tab is open.
package net.minecraft.client.gui.components.tabs;

public class TabManager {
    private Tab currentTab;

    public Tab getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(Tab tab, boolean playClickSound) {
        currentTab = tab;
    }
}
