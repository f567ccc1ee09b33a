package dev.galvimex.slate.shops.client;

import dev.galvimex.slate.core.config.JsonConfig;

/** Client-local preferences for the Shops screen. */
public final class ShopsClientConfig {

    /** Show the Shops button in the inventory's button row. */
    public boolean inventoryButton = true;

    private static JsonConfig<ShopsClientConfig> file;

    public static synchronized JsonConfig<ShopsClientConfig> file() {
        // Created on first use and then reused; synchronized so two threads cannot create it
        // twice.
        if (file == null) {
            file = JsonConfig.of("shops-client", ShopsClientConfig.class, ShopsClientConfig::new);
        }
        return file;
    }

    public static ShopsClientConfig get() {
        return file().get();
    }
}
