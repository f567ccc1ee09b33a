// Stand-in for JourneyMap's minimap Shape: the shapes a minimap can have.
package journeymap.client.ui.minimap;

/** The shape of a minimap. */
public enum Shape {
    Square,
    Circle,
    Rectangle_Horizontal,
    Rectangle_Vertical
}
