// Stand-in for Xaero's MinimapWorld: one saved world of the minimap, with the waypoint set in use.
package xaero.hud.minimap.world;

import org.jetbrains.annotations.Nullable;

import xaero.hud.minimap.waypoint.set.WaypointSet;

/** A minimap world. */
public class MinimapWorld {
    private final @Nullable WaypointSet currentWaypointSet;

    public MinimapWorld(@Nullable WaypointSet currentWaypointSet) {
        this.currentWaypointSet = currentWaypointSet;
    }

    public @Nullable WaypointSet getCurrentWaypointSet() {
        return currentWaypointSet;
    }

    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimId;
    private String currentWaypointSetId = "gui.xaero_default";

    /** The dimension this world's waypoints are for; null when unknown. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getDimId() {
        return dimId;
    }

    public void setDimId(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimId) {
        this.dimId = dimId;
    }

    public String getCurrentWaypointSetId() {
        return currentWaypointSetId;
    }
}
