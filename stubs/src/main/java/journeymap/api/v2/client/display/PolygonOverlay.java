// Stand-in for JourneyMap's PolygonOverlay: a filled outline (with holes) in one dimension, its look and label kept as set.
package journeymap.api.v2.client.display;

import java.util.List;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** An area on JourneyMap's maps. */
public class PolygonOverlay extends Displayable {
    private final String modId;
    private final ResourceKey<Level> dimension;
    private final ShapeProperties shapeProperties;
    private final MapPolygon outerArea;
    private final List<MapPolygon> holes;
    private String title;
    private String label;
    private int displayOrder;
    private TextProperties textProperties;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea) {
        this(modId, dimension, shapeProperties, outerArea, List.of());
    }

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea,
                          List<MapPolygon> holes) {
        this.modId = modId;
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
        this.holes = List.copyOf(holes);
    }

    @Override
    public String getModId() {
        return modId;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
    }
}
