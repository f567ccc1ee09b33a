// Stand-in for Minecraft's ResourceManagerReloadListener: told when the resource packs were (re)loaded.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
