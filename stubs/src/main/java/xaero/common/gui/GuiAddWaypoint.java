// Stand-in for Xaero's GuiAddWaypoint: the screen that adds or edits waypoints, drawing nothing of its own.
package xaero.common.gui;

import java.util.ArrayList;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.common.HudMod;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.world.MinimapWorld;
import xaero.hud.path.XaeroPath;

/** The add-waypoint screen. */
public class GuiAddWaypoint extends Screen {
    private final HudMod modMain;
    private final MinimapSession session;
    private final Screen parent;
    /** The waypoints being edited; empty to add a new one. */
    private final ArrayList<Waypoint> waypoints;
    private final XaeroPath rootContainer;
    private final MinimapWorld world;
    private final boolean adding;

    public GuiAddWaypoint(HudMod modMain, MinimapSession session, Screen parent, ArrayList<Waypoint> waypoints,
                          XaeroPath rootContainer, MinimapWorld world, boolean adding) {
        super(Component.literal("Add waypoint"));
        this.modMain = modMain;
        this.session = session;
        this.parent = parent;
        this.waypoints = waypoints;
        this.rootContainer = rootContainer;
        this.world = world;
        this.adding = adding;
    }
}
