// Stand-in for Xaero's MinimapWorldState: which saved world the minimap is in.
package xaero.hud.minimap.world.state;

import xaero.hud.path.XaeroPath;

/** Where the minimap is. */
public class MinimapWorldState {
    private final XaeroPath currentWorldPath;

    public MinimapWorldState(XaeroPath currentWorldPath) {
        this.currentWorldPath = currentWorldPath;
    }

    public XaeroPath getCurrentWorldPath() {
        return currentWorldPath;
    }
}
