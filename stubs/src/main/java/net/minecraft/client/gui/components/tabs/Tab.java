// Stand-in for Minecraft's Tab: one page of a tabbed screen, with its title.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.network.chat.Component;

public interface Tab {
    Component getTabTitle();

    /** Each widget of the tab, for the screen to add or take away. */
    void visitChildren(java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> consumer);

    /** Lays the tab out in the area below the tab bar. */
    void doLayout(net.minecraft.client.gui.navigation.ScreenRectangle rectangle);
}
