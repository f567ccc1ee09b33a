package dev.galvimex.slate.menu.client.map3d;

/** The 3D map's switches, kept by {@link Map3dSwitch} in the "map3d" JSON config. */
public final class Map3dConfig {
    /** Draw the chunk grid over the land. */
    public boolean grid = false;
    /** Draw Xaero's minimap in 3D. */
    public boolean minimap = true;
    /** The map key opens the 3D map instead of the flat one. */
    public boolean keyOpens3d = true;
    /** Show claimed areas on the land. */
    public boolean claims = true;
    /** Offer the map button in the inventory row. */
    public boolean inventoryButton = true;
    /** Pin places, other players and waypoints. */
    public boolean places = true;
    /**
     * Like places, each of these defaults to on.
     */
    public boolean players = true;
    public boolean waypoints = true;
}
