package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.core.map.MapPoint;

import java.util.Locale;

/**
 * One pin on the 3D map: a waypoint, a place another module shows, or a player.
 *
 * @param kind     what the pin stands for
 * @param id       stable id among the pins of its kind
 * @param name     its name
 * @param initials the short label drawn in the pin
 * @param x        block x
 * @param y        block y, meaningful only when {@code hasY}
 * @param z        block z
 * @param hasY     whether the height is known
 * @param rgb      its colour, 0xRRGGBB
 */
public record MapMark(Kind kind, String id, String name, String initials,
                      double x, double y, double z, boolean hasY, int rgb) {

    /** What a pin stands for. */
    public enum Kind {
        /** The local player. */
        SELF,
        /** Another player. */
        PLAYER,
        /** A waypoint of the map mod. */
        WAYPOINT,
        /** A place from core's map points. */
        PLACE
    }

    /** A place from core's map points, at its own height. */
    public static MapMark place(MapPoint point) {
        // The label is turned into text once, and the pin keeps only that string.
        String name = point.label().getString();
        // Only the 0xRRGGBB bits are kept, so a colour such as 0xFF33AA55 becomes 0x33AA55.
        return new MapMark(Kind.PLACE, point.id(), name, initials(name),
                point.x(), point.y(), point.z(), true, point.rgb() & 0xFFFFFF);
    }

    /** A map mod's waypoint. */
    public static MapMark waypoint(String id, String name, String initials,
                                   double x, double y, double z, boolean hasY, int rgb) {
        // Same mask here. The initials are taken as given and are not derived from the name.
        return new MapMark(Kind.WAYPOINT, id, name, initials, x, y, z, hasY, rgb & 0xFFFFFF);
    }

    /** A player, the local one as {@link Kind#SELF}. */
    static MapMark player(String id, String name, double x, double y, double z, boolean self) {
        // The local player is pure white and others a faint grey. A player's height is always
        // known.
        return new MapMark(self ? Kind.SELF : Kind.PLAYER, id, name, initials(name), x, y, z, true,
                self ? 0xFFFFFF : 0xF2F2F2);
    }

    private static String initials(String name) {
        // Uses the first character, upper-cased with the root locale so the label does not change
        // with the user's language. An empty name gives an empty label.
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.ROOT);
    }
}
