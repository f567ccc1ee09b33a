// Stand-in for JourneyMap's minimap display values: where the minimap is drawn, in window pixels.
package journeymap.client.ui.minimap;

/** Where the minimap sits on the screen. The stand-in game draws no minimap, so the values are those set on it. */
public class DisplayVars {
    public int x;
    public int y;
    public int width;
    public int height;
}
