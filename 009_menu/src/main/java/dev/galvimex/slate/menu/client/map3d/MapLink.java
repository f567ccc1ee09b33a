package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;
import dev.galvimex.slate.menu.client.map3d.model.LandAreas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/**
 * What the 3D map asks of the map mod it stands in for: the land, the dimension shown, the marks
 * and the way back to the mod's own flat map. {@code XaeroLink} and {@code JmLink} answer for the
 * two mods, {@link SampleLink} for neither.
 */
public interface MapLink {

    /** The menu slot of the screen the 3D map replaces, as {@code xaero:world_map}. */
    String slot();

    /** A fresh source of the land; the caller closes it. */
    LandSource source();

    /** The dimension the map shows, as {@code minecraft:overworld}. */
    String dimension();

    /** The claimed areas drawn on the land; core's by default. */
    default LandAreas areas() {
        return LandAreas.CORE;
    }

    /** The map mod's waypoints in a dimension; none by default. */
    default List<MapMark> waypoints(String dimension) {
        return List.of();
    }

    /** The places other modules show in a dimension (core's map points). */
    default List<MapPoint> places(String dimension) {
        return MapPoints.in(dimension);
    }

    /**
     * The local player and the other players the map mod shows, in a dimension; none where there
     * is no world.
     */
    default List<MapMark> players(String dimension) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        // No pins without a player or a level, or when the level's dimension, written like
        // "minecraft:overworld", is not the one asked for.
        if (me == null || mc.level == null
                || !mc.level.dimension().location().toString().equals(dimension)) {
            return List.of();
        }
        List<MapMark> out = new ArrayList<>();
        // The local player always comes first and is marked as self. The others come from shown,
        // which is empty by default.
        out.add(MapMark.player(me.getStringUUID(), me.getName().getString(), me.getX(), me.getY(), me.getZ(), true));
        for (Entity other : shown(me)) {
            out.add(MapMark.player(other.getStringUUID(), other.getName().getString(),
                    other.getX(), other.getY(), other.getZ(), false));
        }
        return out;
    }

    /** Whether a waypoint can be added here; not by default. */
    default boolean canAddWaypoint() {
        // Callers ask this first. The default addWaypoint does nothing.
        return false;
    }

    /** Adds a waypoint at a block, the 3D map being the screen to come back to; nothing by default. */
    default void addWaypoint(Map3dScreen from, String dimension, int x, int y, int z) {
    }

    /** The other players the map mod shows; none by default. */
    default Collection<? extends Entity> shown(LocalPlayer me) {
        return List.of();
    }

    /** Opens the map mod's own flat map. */
    void openFlat();

    /** Whether a key is the map mod's open-map key; no key is by default. */
    default boolean mapKey(int key, int scanCode) {
        return false;
    }
}
