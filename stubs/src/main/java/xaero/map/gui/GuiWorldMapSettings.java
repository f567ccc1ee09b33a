// Stand-in for Xaero's GuiWorldMapSettings: the world map settings screen, drawing nothing of its own.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.lib.client.gui.config.context.BuiltInEditConfigScreenContexts;

/** The world map's settings screen. */
public class GuiWorldMapSettings extends Screen {
    private final Screen parent;
    private final BuiltInEditConfigScreenContexts context;

    public GuiWorldMapSettings(Screen parent, BuiltInEditConfigScreenContexts context) {
        super(Component.literal("World map settings"));
        this.parent = parent;
        this.context = context;
    }
}
