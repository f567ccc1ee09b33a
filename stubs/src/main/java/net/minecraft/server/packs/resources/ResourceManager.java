// Stand-in for Minecraft's ResourceManager: finds the resource-pack files named by a ResourceLocation.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {

    Optional<Resource> getResource(ResourceLocation location);

    /**
     * The files under a folder that pass the filter. The stand-in game's packs answer look-ups by name only
     * and cannot be walked, so no files are listed.
     */
    default java.util.Map<ResourceLocation, Resource> listResources(String path, java.util.function.Predicate<ResourceLocation> filter) {
        return java.util.Map.of();
    }

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException {
        return getResourceOrThrow(location).open();
    }
}
