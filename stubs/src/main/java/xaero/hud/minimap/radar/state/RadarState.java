// Stand-in for Xaero's RadarState: the radar's lists of entities as last updated.
package xaero.hud.minimap.radar.state;

import java.util.ArrayList;
import java.util.List;

/** What the radar shows. */
public class RadarState {
    private final List<RadarList> radarLists = new ArrayList<>();

    public List<RadarList> getRadarLists() {
        return radarLists;
    }
}
