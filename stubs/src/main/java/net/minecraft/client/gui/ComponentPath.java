// Stand-in for Minecraft's ComponentPath: the chain of GUI elements from a container down to the one to focus.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    /** A path that ends at the given element. */
    static ComponentPath leaf(GuiEventListener component) {
        return () -> component;
    }
}
