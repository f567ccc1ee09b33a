// Stand-in for Minecraft's WorldVersion: a game version, as far as its world data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();
}
