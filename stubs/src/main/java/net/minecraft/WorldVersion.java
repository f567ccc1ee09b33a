// Stand-in for Minecraft's WorldVersion: a game version, as far as its world data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();

    /** The version's name, as 1.21. */
    default String getName() {
        // Fixed here, unlike the game, which reports the name and protocol number of the running
        // build.
        return "1.21";
    }

    /** The network protocol number of the version. */
    default int getProtocolVersion() {
        return 767;
    }
}
