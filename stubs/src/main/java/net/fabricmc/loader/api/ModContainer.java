// Stand-in for Fabric Loader's ModContainer: one loaded mod, as the launcher registered it with FabricLoader.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod: its metadata, and the mod whose jar holds it, if any. */
public final class ModContainer {
    private final ModMetadata metadata;

    /** Made by {@link FabricLoader#registerMod}. */
    ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /**
     * The mod whose jar this mod is nested in. The stand-in launcher loads mods from the class
     * path only, never from jars inside other jars, so no mod has one.
     */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }
}
