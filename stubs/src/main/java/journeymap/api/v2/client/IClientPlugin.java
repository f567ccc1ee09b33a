// Stand-in for JourneyMap's IClientPlugin: a class marked @JourneyMapPlugin that JourneyMap hands its client API.
package journeymap.api.v2.client;

/** A JourneyMap client plugin. */
public interface IClientPlugin {
    /** Called once JourneyMap's client API is ready. */
    void initialize(IClientAPI api);
}
