// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint a mod lists in its fabric.mod.json.
package net.fabricmc.api;

/** Run once at start-up on the client, after every "main" entrypoint. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
