// Stand-in for NeoForge's FMLPaths: the game's folders; here those the launcher gave the stand-in's registry of found
// mods (the game folder, and its config folder, made if missing).
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    public Path get() {
        return this == GAMEDIR ? FabricLoader.getInstance().getGameDir() : FabricLoader.getInstance().getConfigDir();
    }
}
