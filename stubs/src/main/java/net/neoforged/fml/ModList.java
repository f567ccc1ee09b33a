// Stand-in for NeoForge's ModList: the mods that were found; here, the mods the loader found on the class path.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        // Builds a fresh container per call; NeoForge returns the same one.
        return FabricLoader.getInstance().getModContainer(modId).map(c -> new ModContainer(c.getMetadata().getId()));
    }

    public List<IModInfo> getMods() {
        return FabricLoader.getInstance().getAllMods().stream().map(c -> IModInfo.of(c.getMetadata())).toList();
    }
}
