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

    /** The set the new waypoint goes in, and where it is offered; null when opened the other way. */
    private String setId;
    private int offeredX;
    private int offeredY;
    private int offeredZ;

    /**
     * Opened to add a waypoint at a block: {@code escape} is the screen Escape returns to, and
     * {@code dimScale} the coordinate scale of the dimension the waypoint is for.
     */
    public GuiAddWaypoint(HudMod modMain, MinimapSession session, Screen parent, Screen escape,
                          ArrayList<Waypoint> waypoints, XaeroPath rootContainer, MinimapWorld world, String setId,
                          boolean adding, boolean enableLockAbovePlayer, int x, int y, int z, double dimScale,
                          MinimapWorld waypointWorld) {
        // Unlike Xaero's screen, this one ignores escape, enableLockAbovePlayer and dimScale.
        this(modMain, session, parent, waypoints, rootContainer, waypointWorld, adding);
        this.setId = setId;
        this.offeredX = x;
        this.offeredY = y;
        this.offeredZ = z;
    }
}
