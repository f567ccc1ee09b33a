// Stand-in for JourneyMap's ClientEventRegistry: the client events plugins subscribe to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.common.event.impl.Event;

/** JourneyMap's client events. */
public final class ClientEventRegistry {
    private ClientEventRegistry() {}

    /** Mapping starts or stops, e.g. on joining a world. */
    public static final Event<MappingEvent> MAPPING_EVENT = new Event<>();

    /** The radar is about to draw an entity near the player. */
    public static final Event<journeymap.api.v2.client.event.EntityRadarUpdateEvent> ENTITY_RADAR_UPDATE_EVENT = new Event<>();
}
