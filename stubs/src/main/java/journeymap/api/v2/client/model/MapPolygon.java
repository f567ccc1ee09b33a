// Stand-in for JourneyMap's MapPolygon: a closed ring of block positions.
package journeymap.api.v2.client.model;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;

/** The points of an outline, in order. */
public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(BlockPos... points) {
        this(Arrays.asList(points));
    }

    public MapPolygon(List<BlockPos> points) {
        this.points = List.copyOf(points);
    }
}
