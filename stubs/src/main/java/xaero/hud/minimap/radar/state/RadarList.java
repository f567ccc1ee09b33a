// Stand-in for Xaero's RadarList: one category of entities the radar shows.
package xaero.hud.minimap.radar.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** The entities of one radar category. */
public class RadarList {
    private final List<Entity> entities = new ArrayList<>();

    public List<Entity> getEntities() {
        return entities;
    }
}
