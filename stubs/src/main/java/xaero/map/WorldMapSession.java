// Stand-in for Xaero's WorldMapSession: the world map's session for the world being played.
package xaero.map;

import org.jetbrains.annotations.Nullable;

/** The world map's session. */
public class WorldMapSession {
    /** Made by Xaero when a world is joined; the stand-in game runs no Xaero world tracking, so it stays null. */
    private static @Nullable WorldMapSession current;

    private final MapProcessor mapProcessor;

    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
    }

    public static @Nullable WorldMapSession getCurrentSession() {
        return current;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }

    /** Whether the session has a world to show; it has once made. */
    public boolean isUsable() {
        return true;
    }
}
