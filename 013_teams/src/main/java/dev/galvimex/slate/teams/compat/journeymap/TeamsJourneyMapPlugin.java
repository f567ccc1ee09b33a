package dev.galvimex.slate.teams.compat.journeymap;

import dev.galvimex.slate.teams.compat.TeamsCompat;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;

/**
 * The plugin JourneyMap finds through its annotation; it hands the client API
 * to a {@link JourneyMapBridge}.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class TeamsJourneyMapPlugin implements IClientPlugin {

    /**
     * The same id the bridge tags its overlays with, so removeAll in abandon clears everything
     * this plugin drew.
     */
    public String getModId() {
        return JourneyMapBridge.MOD_ID;
    }

    @Override
    public void initialize(IClientAPI api) {
        TeamsCompat.register(new JourneyMapBridge(api));
    }
}
