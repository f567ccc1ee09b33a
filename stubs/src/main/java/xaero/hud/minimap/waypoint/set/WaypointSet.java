// Stand-in for Xaero's WaypointSet: a list of waypoints.
package xaero.hud.minimap.waypoint.set;

import java.util.ArrayList;
import java.util.List;

import xaero.common.minimap.waypoints.Waypoint;

/** A set of waypoints. */
public class WaypointSet {
    private final List<Waypoint> waypoints = new ArrayList<>();

    public boolean isEmpty() {
        return waypoints.isEmpty();
    }

    public void add(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public Iterable<Waypoint> getWaypoints() {
        return waypoints;
    }
}
