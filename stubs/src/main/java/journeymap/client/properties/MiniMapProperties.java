// Stand-in for JourneyMap's MiniMapProperties: a minimap's settings, of which the project sets the shape.
package journeymap.client.properties;

import journeymap.client.ui.minimap.Shape;
import journeymap.common.properties.config.EnumField;

/** Settings of a minimap. */
public class MiniMapProperties {
    public final EnumField<Shape> shape = new EnumField<>(Shape.Circle);
}
