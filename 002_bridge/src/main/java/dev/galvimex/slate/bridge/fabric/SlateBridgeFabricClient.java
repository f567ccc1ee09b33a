package dev.galvimex.slate.bridge.fabric;

import net.fabricmc.api.ClientModInitializer;

/**
 * The Fabric client entrypoint. It has nothing to set up.
 */
public final class SlateBridgeFabricClient implements ClientModInitializer {
    /**
     * Declared so the client entrypoint exists. There is nothing for it to do.
     */
    @Override
    public void onInitializeClient() {}

}
