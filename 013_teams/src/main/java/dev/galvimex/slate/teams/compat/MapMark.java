package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_634;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/**
 * One of the three marker kinds the backends render (teammate dots, waypoints, pings).
 * Teammates glide between position updates.
 */
public final class MapMark {

    public enum Kind {
        TEAMMATE,
        WAYPOINT,
        PING
    }

    public final Kind kind;
    /** The id that produced it (mate, waypoint or ping): the diff key. */
    public final String key;
    /**
     * The mark starts in the overworld, so the first moveTo to another dimension is a jump, not a
     * glide.
     */
    String dimension = "minecraft:overworld";

    double x;
    double y;
    double z;
    private double fromX;
    private double fromZ;
    private long movedAt;
    private long glideMs;

    class_2561 label = class_2561.method_43473();
    int color = 0xFFFFFF;
    @Nullable
    Icon icon;

    @Nullable
    UUID player;
    @Nullable
    class_1657 entity;
    boolean ally;
    boolean dead;
    long bornMs;
    long lifeMs;

    MapMark(Kind kind, String key) {
        this.kind = kind;
        this.key = key;
    }

    public String dimension() {
        return dimension;
    }

    public class_2561 label() {
        return label;
    }

    public int color() {
        return color;
    }

    /** The resolved icon, or null. */
    @Nullable
    public Icon icon() {
        return icon;
    }

    @Nullable
    public UUID player() {
        return player;
    }

    public boolean ally() {
        return ally;
    }

    /** A dead player's mark at their last known spot. */
    public boolean dead() {
        return dead;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    /**
     * The position at a frame: a teammate whose entity is loaded is drawn where that entity is;
     * otherwise the mark glides.
     */
    public double drawX(float partialTick) {
        class_1657 p = loadedPlayer();
        // Uses the entity's own previous and current tick position for a smooth frame, bypassing
        // the glide entirely.
        return p != null ? class_3532.method_16436(partialTick, p.field_6014, p.method_23317()) : glide(fromX, x);
    }

    public double drawZ(float partialTick) {
        class_1657 p = loadedPlayer();
        return p != null ? class_3532.method_16436(partialTick, p.field_5969, p.method_23321()) : glide(fromZ, z);
    }

    /** 0..1 along the mark's lifetime; 0 when it has none. */
    public float age() {
        // Marks with no birth time or lifetime report age 0, meaning they never fade.
        if (bornMs <= 0 || lifeMs <= 0) {
            return 0;
        }
        // Example: born 500 ms ago with a 2000 ms lifetime gives 0.25. Clock skew is clamped to
        // 0..1.
        return class_3532.method_15363((float) (System.currentTimeMillis() - bornMs) / lifeMs, 0f, 1f);
    }

    /**
     * The skin texture of the mark's player from the connection's player list, or the default
     * skin for the id.
     */
    public class_2960 skin() {
        // With no player, the nil UUID still yields a fixed default skin instead of a null.
        UUID id = player != null ? player : new UUID(0, 0);
        class_634 connection = class_310.method_1551().method_1562();
        if (connection != null) {
            class_640 info = connection.method_2871(id);
            if (info != null) {
                return info.method_52810().comp_1626();
            }
        }
        // Not on the player list: the default skin for that id.
        return class_1068.method_4648(id).comp_1626();
    }

    @Nullable
    private class_1657 loadedPlayer() {
        class_1657 p = entity;
        // A removed entity is ignored, so the mark falls back to its own gliding position.
        return p != null && !p.method_31481() ? p : null;
    }

    private double glide(double from, double to) {
        if (glideMs <= 0) {
            return to;
        }
        float t = (float) (System.currentTimeMillis() - movedAt) / glideMs;
        // Clamps a negative t, which the clock can produce, so the glide never extrapolates behind
        // the start.
        return t >= 1f ? to : class_3532.method_16436(Math.max(0f, t), from, to);
    }

    /**
     * @param overMs the span to glide over; 0, a dimension change or a move over 96 blocks is an
     *               instant jump instead.
     */
    void moveTo(String dimension, double x, double y, double z, long overMs) {
        // The 96-block limit stops a teleport or respawn from being drawn as a long slide across
        // the map.
        boolean jump = overMs <= 0 || !dimension.equals(this.dimension)
                || Math.abs(x - this.x) > 96 || Math.abs(z - this.z) > 96;
        if (jump) {
            glideMs = 0;
        } else {
            // Glide from wherever the dot is right now so a fast mate never snaps.
            fromX = glide(fromX, this.x);
            fromZ = glide(fromZ, this.z);
            movedAt = System.currentTimeMillis();
            glideMs = overMs;
        }
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
