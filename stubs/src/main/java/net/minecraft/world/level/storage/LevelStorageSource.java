// Stand-in for Minecraft's LevelStorageSource: the saves folder and the folders of its worlds.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /** The folder of the world with that id. */
    public Path getLevelPath(String levelId) {
        return baseDir.resolve(levelId);
    }
}
