// Stand-in for JourneyMap's WaypointFactory: makes waypoints for plugins.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Makes waypoints. */
public final class WaypointFactory {
    private WaypointFactory() {}

    /** A waypoint owned by the mod; a persistent one is saved with the world. */
    public static Waypoint createClientWaypoint(String modId, BlockPos pos, String name, ResourceKey<Level> dimension, boolean persistent) {
        return new Waypoint(modId, pos, name, dimension, persistent);
    }
}
