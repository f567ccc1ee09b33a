// Stand-in for Minecraft's SharedConstants: the version of the game being stood in (1.21).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /** Minecraft 1.21's world data version. */
    private static final WorldVersion CURRENT = () -> new DataVersion(3953);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
