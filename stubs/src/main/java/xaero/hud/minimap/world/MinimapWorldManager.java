// Stand-in for Xaero's MinimapWorldManager: knows the world the minimap is in.
package xaero.hud.minimap.world;

/** The minimap's worlds. */
public class MinimapWorldManager {
    private final MinimapWorld currentWorld;

    public MinimapWorldManager(MinimapWorld currentWorld) {
        this.currentWorld = currentWorld;
    }

    public MinimapWorld getCurrentWorld() {
        return currentWorld;
    }
}
