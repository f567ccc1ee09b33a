// Stand-in for Xaero's RadarSession: the radar's part of a minimap session.
package xaero.hud.minimap.radar;

import xaero.hud.minimap.radar.state.RadarState;

/** The radar in one world. */
public class RadarSession {
    private final RadarState state = new RadarState();

    /** The radar's lists, read from the client level when asked: one list of every entity it holds but the player. */
    public RadarState getState() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        state.getRadarLists().clear();
        if (mc != null && mc.level != null) {
            xaero.hud.minimap.radar.state.RadarList all = new xaero.hud.minimap.radar.state.RadarList();
            for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
                if (e != mc.player) all.getEntities().add(e);
            }
            state.getRadarLists().add(all);
        }
        return state;
    }
}
