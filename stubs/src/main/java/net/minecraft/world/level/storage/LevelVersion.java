// Stand-in for Minecraft's LevelVersion: the version facts of a level.dat, read from its tag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class LevelVersion {
    private final int levelDataVersion;
    private final long lastPlayed;
    private final String minecraftVersionName;
    private final int minecraftVersion;
    private final boolean snapshot;

    private LevelVersion(int levelDataVersion, long lastPlayed, String minecraftVersionName, int minecraftVersion, boolean snapshot) {
        this.levelDataVersion = levelDataVersion;
        this.lastPlayed = lastPlayed;
        this.minecraftVersionName = minecraftVersionName;
        this.minecraftVersion = minecraftVersion;
        this.snapshot = snapshot;
    }

    /** Reads "version", "LastPlayed" and the "Version" compound ("Name", "Id", "Snapshot") of a level tag. */
    public static LevelVersion parse(Dynamic<?> dynamic) {
        // Only a CompoundTag is read here; the game reads the fields through any Dynamic.
        if (!(dynamic.getValue() instanceof CompoundTag tag)) return new LevelVersion(0, 0, "", 0, false);
        Tag v = tag.get("Version");
        CompoundTag version = v instanceof CompoundTag c ? c : new CompoundTag();
        return new LevelVersion(tag.getInt("version"), tag.getLong("LastPlayed"), version.getString("Name"),
                version.getInt("Id"), version.getBoolean("Snapshot"));
    }
}
