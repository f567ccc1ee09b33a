// Stand-in for Minecraft's ChunkPos: the position of a 16 x 16 column of blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public static long asLong(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    /** The x of a packed chunk position. */
    public static int getX(long packed) {
        return (int) (packed & 4294967295L);
    }

    /** The z of a packed chunk position. */
    public static int getZ(long packed) {
        return (int) (packed >>> 32 & 4294967295L);
    }

    public long toLong() {
        return asLong(this.x, this.z);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChunkPos that && this.x == that.x && this.z == that.z;
    }

    @Override
    public int hashCode() {
        return 1664525 * this.x + 1013904223 ^ 1664525 * (this.z ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.z + "]";
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }
}
