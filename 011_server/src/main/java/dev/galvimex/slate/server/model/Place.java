/*
 * Mutable location record with public fields: block coordinates come from flooring the doubles,
 * copy builds a new object field by field, and sanitize repairs values read from outside in place.
 */
package dev.galvimex.slate.server.model;

/** A spot in a world: dimension id, position and facing. */
public final class Place {

    private static final String OVERWORLD = "minecraft:overworld";

    public String dimension = OVERWORLD;
    public double x, y, z;
    public float yaw, pitch;

    public Place() {
    }

    public Place(String dimension, double x, double y, double z, float yaw, float pitch) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public int blockX() {
        // Flooring keeps negative positions in the right block: x = -0.5 gives block -1, where a
        // plain cast would give 0.
        return (int) Math.floor(x);
    }

    public int blockY() {
        return (int) Math.floor(y);
    }

    public int blockZ() {
        return (int) Math.floor(z);
    }

    public Place copy() {
        return new Place(dimension, x, y, z, yaw, pitch);
    }

    /** Repairs a place read from disk or off the wire. Never throws. */
    public Place sanitize() {
        // A missing or blank dimension falls back to the overworld, and each NaN or infinite
        // number becomes 0; returning this lets the call be chained straight after reading.
        if (dimension == null || dimension.isBlank()) dimension = OVERWORLD;
        if (!Double.isFinite(x)) x = 0;
        if (!Double.isFinite(y)) y = 0;
        if (!Double.isFinite(z)) z = 0;
        if (!Float.isFinite(yaw)) yaw = 0;
        if (!Float.isFinite(pitch)) pitch = 0;
        return this;
    }
}
