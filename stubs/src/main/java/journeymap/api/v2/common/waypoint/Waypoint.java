// Stand-in for JourneyMap's Waypoint: a named, coloured point in a dimension, kept as made.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A JourneyMap waypoint. */
public class Waypoint {
    private final String modId;
    private final BlockPos pos;
    private final String name;
    private final ResourceKey<Level> dimension;
    private final boolean persistent;
    private int color;

    Waypoint(String modId, BlockPos pos, String name, ResourceKey<Level> dimension, boolean persistent) {
        this.modId = modId;
        this.pos = pos;
        this.name = name;
        this.dimension = dimension;
        this.persistent = persistent;
    }

    /** The colour, as 0xRRGGBB. */
    public void setColor(int color) {
        this.color = color;
    }

    private final String id = java.util.UUID.randomUUID().toString();
    private boolean enabled = true;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getX() {
        return pos.getX();
    }

    public int getY() {
        return pos.getY();
    }

    public int getZ() {
        return pos.getZ();
    }

    public int getRed() {
        return color >> 16 & 0xFF;
    }

    public int getGreen() {
        return color >> 8 & 0xFF;
    }

    public int getBlue() {
        return color & 0xFF;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
