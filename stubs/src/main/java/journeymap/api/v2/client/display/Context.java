// Stand-in for JourneyMap's display Context: names of its map views.
package journeymap.api.v2.client.display;

/** Where JourneyMap shows things. */
public interface Context {
    /** JourneyMap's map views. */
    enum UI {
        Fullscreen,
        Minimap
    }
}
