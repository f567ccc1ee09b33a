// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint a mod lists in its fabric.mod.json.
package net.fabricmc.api;

/** Run once at start-up, on both client and server, before the game loads. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
