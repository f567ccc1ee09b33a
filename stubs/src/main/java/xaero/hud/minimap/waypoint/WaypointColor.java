// Stand-in for Xaero's WaypointColor: the colours a waypoint can have, those the project names.
package xaero.hud.minimap.waypoint;

/** A waypoint colour. */
public enum WaypointColor {
    GREEN(0x55FF55),
    GOLD(0xFFAA00),
    AQUA(0x55FFFF);

    private final int hex;

    WaypointColor(int hex) {
        this.hex = hex;
    }

    /** The colour as 0xRRGGBB. */
    public int getHex() {
        return hex;
    }

    /** One of the colours, picked at random. */
    public static WaypointColor getRandom() {
        WaypointColor[] all = values();
        return all[java.util.concurrent.ThreadLocalRandom.current().nextInt(all.length)];
    }
}
