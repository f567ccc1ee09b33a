// Stand-in for Xaero's Minimap Waypoint: a named point with initials and a colour, kept as made.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointColor;

/** A minimap waypoint. */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final String initials;
    private final WaypointColor color;

    public Waypoint(int x, int y, int z, String name, String initials, WaypointColor color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.initials = initials;
        this.color = color;
    }

    private boolean disabled;
    private boolean yIncluded = true;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The name as shown; the stand-in keeps no translations of waypoint names. */
    public String getLocalizedName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }

    public WaypointColor getWaypointColor() {
        return color;
    }

    public boolean isDisabled() {
        // Always false here because nothing sets it, while Xaero's waypoints can be switched off.
        return disabled;
    }

    /** Whether the height is part of the waypoint. */
    public boolean isYIncluded() {
        return yIncluded;
    }
}
