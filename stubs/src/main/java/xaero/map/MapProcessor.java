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

    public void setCurrentCaveLayer(int caveLayer) {
        this.caveLayer = caveLayer;
    }

    /** Grows when the map's look changes as a whole. */
    public int getGlobalVersion() {
        return globalVersion;
    }
}
