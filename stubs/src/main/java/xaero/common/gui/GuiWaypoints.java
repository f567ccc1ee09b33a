// Stand-in for Xaero's GuiWaypoints: the waypoint list screen, drawing nothing of its own.
package xaero.common.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.common.HudMod;
import xaero.hud.minimap.module.MinimapSession;

/** The waypoint list. */
public class GuiWaypoints extends Screen {
    private final HudMod modMain;
    private final MinimapSession session;
    private final Screen parent;
    private final Screen escape;

    public GuiWaypoints(HudMod modMain, MinimapSession session, Screen parent, Screen escape) {
        super(Component.literal("Waypoints"));
        this.modMain = modMain;
        this.session = session;
        this.parent = parent;
        this.escape = escape;
    }
}
