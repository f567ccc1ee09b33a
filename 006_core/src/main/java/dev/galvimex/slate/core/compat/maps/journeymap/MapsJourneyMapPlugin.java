/*
 * Connects Slate to JourneyMap's client API: getModId reports slate_maps, and initialize wraps the
 * API it is given in a JourneyMapPlaces bridge and registers that bridge with MapsCompat.
 */
package dev.galvimex.slate.core.compat.maps.journeymap;

import dev.galvimex.slate.core.compat.maps.MapsCompat;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;

/**
 * The JourneyMap plugin: registers Slate's places with JourneyMap's client API.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class MapsJourneyMapPlugin implements IClientPlugin {

    public static final String ID = "slate_maps";

    public String getModId() {
        return ID;
    }

    @Override
    public void initialize(IClientAPI api) {
        MapsCompat.register(new JourneyMapPlaces(api));
    }
}
