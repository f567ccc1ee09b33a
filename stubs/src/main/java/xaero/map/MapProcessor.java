// Stand-in for Xaero's MapProcessor: the world map's worker, of which the project uses the message box.
package xaero.map;

import xaero.map.gui.message.MessageBox;

/** Processes the world map. */
public class MapProcessor {
    private final MessageBox messageBox = new MessageBox();

    public MessageBox getMessageBox() {
        return messageBox;
    }

    private final xaero.map.world.MapWorld mapWorld = new xaero.map.world.MapWorld();

    public xaero.map.world.MapWorld getMapWorld() {
        return mapWorld;
    }

    private final xaero.map.file.MapSaveLoad mapSaveLoad = new xaero.map.file.MapSaveLoad();
    private int caveLayer = Integer.MAX_VALUE;
    private int globalVersion;

    public xaero.map.file.MapSaveLoad getMapSaveLoad() {
        return mapSaveLoad;
    }

    /** The cave layer shown; {@code Integer.MAX_VALUE} for the surface. */
    public int getCurrentCaveLayer() {
        return caveLayer;
    }

    /** Grows when the map's look changes as a whole. */
    public int getGlobalVersion() {
        return globalVersion;
    }

    /** The id of the world being mapped: the single-player world's name; null outside a world. */
    public String getCurrentWorldId() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.level == null) return null;
        return mc.getSingleplayerServer() == null ? "multiplayer" : mc.getSingleplayerServer().getWorldData().getLevelName();
    }

    /** The folder of the dimension being mapped: its id with {@code $} for {@code :}; null before one is. */
    public String getCurrentDimId() {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> id = mapWorld.getCurrentDimensionId();
        return id == null ? null : id.location().getNamespace() + "$" + id.location().getPath();
    }

    /** The multiworld of the dimension being mapped; null before one is. */
    public String getCurrentMWId() {
        return mapWorld.getCurrentDimension() == null ? null : mapWorld.getCurrentDimension().getCurrentMultiworld();
    }

    /** The dimension a folder named by {@link #getCurrentDimId} is for. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getDimensionIdForFolder(String folder) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.parse(folder.replaceFirst("\\$", ":")));
    }
}
