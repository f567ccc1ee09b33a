// Stand-in for Xaero's World Map's WorldMap: the mod's statics, of which the project uses the element render handler.
package xaero.map;

import xaero.map.element.MapElementRenderHandler;

/** Xaero's World Map. */
public final class WorldMap {
    private WorldMap() {}

    /** The renderers that draw elements on the map. */
    public static MapElementRenderHandler mapElementRenderHandler = new MapElementRenderHandler();
}
