// Stand-in for JourneyMap's ShapeProperties: fill and stroke of a drawn shape, kept as set.
package journeymap.api.v2.client.model;

/** How a shape is painted. */
public class ShapeProperties {
    /** Where the stroke lies against the shape's edge. */
    public enum StrokePosition { CENTER, INSIDE, OUTSIDE }

    private int fillColor;
    private float fillOpacity;
    private int strokeColor;
    private float strokeOpacity;
    private float strokeWidth;
    private StrokePosition strokePosition = StrokePosition.CENTER;

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public ShapeProperties setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public ShapeProperties setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public ShapeProperties setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
        return this;
    }

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public ShapeProperties setStrokePosition(StrokePosition strokePosition) {
        this.strokePosition = strokePosition;
        return this;
    }
}
