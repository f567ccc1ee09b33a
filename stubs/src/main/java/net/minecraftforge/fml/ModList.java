// Stand-in for Forge's ModList: the mods that were found; here, the mods the loader found on the class path.
package net.minecraftforge.fml;

import net.fabricmc.loader.api.FabricLoader;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }
}
