// Stand-in for Xaero's GuiMinimapMain: the minimap settings screen, drawing nothing of its own.
package xaero.common.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.common.HudMod;
import xaero.lib.client.gui.config.context.BuiltInEditConfigScreenContexts;

/** The minimap's settings screen. */
public class GuiMinimapMain extends Screen {
    private final HudMod modMain;
    private final Screen parent;
    private final Screen escape;
    private final boolean fromMenu;
    private final BuiltInEditConfigScreenContexts context;

    public GuiMinimapMain(HudMod modMain, Screen parent, Screen escape, boolean fromMenu, BuiltInEditConfigScreenContexts context) {
        super(Component.literal("Xaero's Minimap"));
        this.modMain = modMain;
        this.parent = parent;
        this.escape = escape;
        this.fromMenu = fromMenu;
        this.context = context;
    }
}
