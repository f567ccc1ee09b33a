package dev.galvimex.slate.server.fabric;

import net.fabricmc.api.ClientModInitializer;

/** The client-side Fabric entry point. */
public final class SlateServerFabricClient implements ClientModInitializer {

    /**
     * The mod does its work on the server; the client entry point exists but sets nothing up.
     */
    @Override
    public void onInitializeClient() {
        // Nothing to set up here.
    }
}
