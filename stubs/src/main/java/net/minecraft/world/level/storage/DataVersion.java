// Stand-in for Minecraft's DataVersion: the number that saved data is stamped with (reached through SharedConstants).
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
