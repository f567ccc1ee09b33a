// Stand-in for Fabric Loader's EntrypointContainer: one entrypoint object together with the mod that declared it.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

/** An entrypoint instance and its providing mod. */
public final class EntrypointContainer<T> {
    private final T entrypoint;
    private final ModContainer provider;

    /** Made by {@code FabricLoader.getEntrypointContainers}. */
    public EntrypointContainer(T entrypoint, ModContainer provider) {
        this.entrypoint = entrypoint;
        this.provider = provider;
    }

    /** The entrypoint object. */
    public T getEntrypoint() {
        return entrypoint;
    }

    /** The mod whose fabric.mod.json lists this entrypoint. */
    public ModContainer getProvider() {
        return provider;
    }
}
