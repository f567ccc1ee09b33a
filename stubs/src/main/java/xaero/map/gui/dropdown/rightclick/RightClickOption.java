// Stand-in for Xaero's RightClickOption: one entry of a right-click menu, with its place in the menu and what it acts on.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.map.gui.IRightClickableElement;

/** A right-click menu entry. */
public abstract class RightClickOption {
    protected final String name;
    protected final int index;
    protected final IRightClickableElement target;

    public RightClickOption(String name, int index, IRightClickableElement target) {
        this.name = name;
        this.index = index;
        this.target = target;
    }

    /** The text shown: the name, as a translation key. */
    public Component getDisplayName() {
        return Component.translatable(name);
    }

    /** Runs the entry's action on the screen the menu is on. */
    public abstract void onAction(Screen screen);
}
