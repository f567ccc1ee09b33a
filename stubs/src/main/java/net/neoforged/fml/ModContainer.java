// Stand-in for NeoForge's ModContainer: one loaded mod, with its id and the extension points it registered.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /** What the mod's neoforge.mods.toml says of it, as the launcher registered it. */
    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        // Throws if the loader does not know this id; NeoForge's answers from the container
        // itself.
        return net.neoforged.neoforgespi.language.IModInfo.of(net.fabricmc.loader.api.FabricLoader.getInstance()
                .getModContainer(this.modId).orElseThrow().getMetadata());
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        this.extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(this.extensionPoints.get(point)));
    }
}
