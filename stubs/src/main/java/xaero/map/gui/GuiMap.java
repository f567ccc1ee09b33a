// Stand-in for Xaero's GuiMap: the world map screen; the stand-in game draws no map on it.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import xaero.map.MapProcessor;

/** The world map screen. */
public class GuiMap extends Screen implements IRightClickableElement {
    private final Screen parent;
    private final Screen escape;
    private final MapProcessor mapProcessor;
    private final Entity player;

    public GuiMap(Screen parent, Screen escape, MapProcessor mapProcessor, Entity player) {
        super(Component.literal("World map"));
        this.parent = parent;
        this.escape = escape;
        this.mapProcessor = mapProcessor;
        this.player = player;
    }
}
