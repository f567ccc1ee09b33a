// Stand-in for JourneyMap's JourneymapClient: the client side of the mod, holding the active minimap's properties.
package journeymap.client;

import journeymap.client.properties.MiniMapProperties;

/** JourneyMap's client. */
public final class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();

    private final MiniMapProperties activeMiniMapProperties = new MiniMapProperties();

    private JourneymapClient() {}

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    /** The properties of the minimap in use. */
    public MiniMapProperties getActiveMiniMapProperties() {
        return activeMiniMapProperties;
    }
}
