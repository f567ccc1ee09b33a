// Stand-in for Minecraft's ReloadableResourceManager: the client's resource manager, answering from the packs it is
// given, and keeping the listeners that are told when they are loaded again.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private final ResourceManager resources;
    private final List<ResourceManagerReloadListener> listeners = new CopyOnWriteArrayList<>();

    public ReloadableResourceManager(ResourceManager resources) {
        this.resources = resources;
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        // Never called here; Minecraft runs them on each reload.
        listeners.add(listener);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        return resources.getResource(location);
    }
}
