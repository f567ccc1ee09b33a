// Stand-in for JourneyMap's ClientEventRegistry: the client events plugins subscribe to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.common.event.impl.Event;

/** JourneyMap's client events. */
public final class ClientEventRegistry {
    private ClientEventRegistry() {}

    /** Mapping starts or stops, e.g. on joining a world. */
    public static final Event<MappingEvent> MAPPING_EVENT = new Event<>();
}
