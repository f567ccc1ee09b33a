// Stand-in for FancyMenu's ScreenIdentifierHandler: the identifier a screen's layouts are saved under.
package de.keksuccino.fancymenu.customization.screen.identifier;

import net.minecraft.client.gui.screens.Screen;

/** Names screens for layouts. */
public final class ScreenIdentifierHandler {
    private ScreenIdentifierHandler() {}

    /** A screen's identifier: its class name. */
    public static String getIdentifierOfScreen(Screen screen) {
        return screen.getClass().getName();
    }
}
