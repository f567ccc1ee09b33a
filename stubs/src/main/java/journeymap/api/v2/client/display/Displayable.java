// Stand-in for JourneyMap's Displayable: anything a plugin puts on the map, owned by a mod.
package journeymap.api.v2.client.display;

/** A thing shown on JourneyMap's maps. */
public abstract class Displayable {
    /** The mod the thing belongs to. */
    public abstract String getModId();
}
