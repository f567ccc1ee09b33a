// Stand-in for the configs object Xaero's HudMod.getHudConfigs returns: holds the client config manager.
package xaero.hud.config;

import xaero.lib.client.config.ClientConfigManager;

/** The minimap's configs. */
public class HudConfigs {
    private final ClientConfigManager clientConfigManager = new ClientConfigManager();

    public ClientConfigManager getClientConfigManager() {
        return clientConfigManager;
    }
}
