// Stand-in for Xaero's RadarSession: the radar's part of a minimap session.
package xaero.hud.minimap.radar;

import xaero.hud.minimap.radar.state.RadarState;

/** The radar in one world. */
public class RadarSession {
    private final RadarState state = new RadarState();

    public RadarState getState() {
        return state;
    }
}
