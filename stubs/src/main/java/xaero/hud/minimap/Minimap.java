// Stand-in for Xaero's Minimap: holds the element renderer handlers drawn over the minimap and in the world.
package xaero.hud.minimap;

import xaero.hud.minimap.element.render.MinimapElementRendererHandler;

/** The minimap. */
public class Minimap {
    private final MinimapElementRendererHandler overMapRendererHandler = new MinimapElementRendererHandler();
    private final MinimapElementRendererHandler worldRendererHandler = new MinimapElementRendererHandler();

    /** Renderers drawn over the minimap. */
    public MinimapElementRendererHandler getOverMapRendererHandler() {
        return overMapRendererHandler;
    }

    /** Renderers drawn in the world. */
    public MinimapElementRendererHandler getWorldRendererHandler() {
        return worldRendererHandler;
    }
}
