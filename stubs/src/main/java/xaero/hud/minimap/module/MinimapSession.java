// Stand-in for Xaero's MinimapSession: the minimap's state for one world: where it is, and its worlds and waypoints.
package xaero.hud.minimap.module;

import xaero.hud.minimap.world.MinimapWorldManager;
import xaero.hud.minimap.world.state.MinimapWorldState;

/** The minimap's session in one world. */
public class MinimapSession {
    private final MinimapWorldState worldState;
    private final MinimapWorldManager worldManager;

    public MinimapSession(MinimapWorldState worldState, MinimapWorldManager worldManager) {
        this.worldState = worldState;
        this.worldManager = worldManager;
    }

    public MinimapWorldState getWorldState() {
        return worldState;
    }

    public MinimapWorldManager getWorldManager() {
        return worldManager;
    }

    private final xaero.common.minimap.MinimapProcessor processor = new xaero.common.minimap.MinimapProcessor();

    public xaero.common.minimap.MinimapProcessor getProcessor() {
        return processor;
    }

    private boolean active = true;

    /** Whether the minimap is shown in this world. */
    public boolean isActive() {
        return active;
    }

    private final xaero.hud.minimap.radar.RadarSession radarSession = new xaero.hud.minimap.radar.RadarSession();

    public xaero.hud.minimap.radar.RadarSession getRadarSession() {
        return radarSession;
    }
}
