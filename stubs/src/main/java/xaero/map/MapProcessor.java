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
}
