// Stand-in for Xaero's WaypointColor: the colours a waypoint can have, those the project names.
package xaero.hud.minimap.waypoint;

/** A waypoint colour. */
public enum WaypointColor {
    GREEN,
    GOLD,
    AQUA
}
