// Stand-in for JourneyMap's WaypointManager: the waypoint list screen, drawing nothing of its own.
package journeymap.client.ui.waypointmanager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The waypoint manager screen. */
public class WaypointManager extends Screen {
    private final Screen returnDisplay;

    public WaypointManager(Screen returnDisplay) {
        super(Component.literal("Waypoints"));
        this.returnDisplay = returnDisplay;
    }
}
