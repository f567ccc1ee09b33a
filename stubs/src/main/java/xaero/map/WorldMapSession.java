// Stand-in for Xaero's WorldMapSession: the world map's session for the world being played.
package xaero.map;

import org.jetbrains.annotations.Nullable;

/** The world map's session. */
public class WorldMapSession {
    /** The session of the client level it was made for: one while the client is in a world and World Map is loaded. */
    private static @Nullable WorldMapSession current;
    private @Nullable Object level;

    private final MapProcessor mapProcessor;

    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
    }

    public static synchronized @Nullable WorldMapSession getCurrentSession() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc == null ? null : mc.level;
        if (level == null || !net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("xaeroworldmap")) {
            return current = null;
        }
        if (current == null || current.level != level) {
            current = new WorldMapSession(new MapProcessor());
            current.level = level;
        }
        // The map follows the dimension the client is in.
        current.mapProcessor.getMapWorld().setCurrentDimensionId(level.dimension());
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
