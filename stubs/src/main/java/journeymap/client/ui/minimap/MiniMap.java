// Stand-in for JourneyMap's MiniMap: the minimap, with the properties it is drawn with. The stand-in game draws no minimap.
package journeymap.client.ui.minimap;

import journeymap.client.properties.MiniMapProperties;

/** JourneyMap's minimap. */
public class MiniMap {
    private final MiniMapProperties properties;

    public MiniMap(MiniMapProperties properties) {
        this.properties = properties;
    }

    private final DisplayVars displayVars = new DisplayVars();

    /** Where the minimap is drawn. */
    public DisplayVars getDisplayVars() {
        return displayVars;
    }

    /** The properties the minimap is drawn with. */
    public MiniMapProperties getCurrentMinimapProperties() {
        return properties;
    }

    /** Draws the minimap: the stand-in game has no map, so its area is filled black. */
    public void drawMap(net.minecraft.client.gui.GuiGraphics g) {
        g.fill(displayVars.x, displayVars.y, displayVars.x + displayVars.width, displayVars.y + displayVars.height, 0xFF000000);
    }

    /** Rebuilds the minimap's layout from its properties; the stand-in has no layout to rebuild. */
    public void reset() {
    }
}
