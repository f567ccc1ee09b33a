// Stand-in for Minecraft's WorldBorder: the square edge of a level, centred on 0,0, at the game's default size.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    /**
     * Centre and size are fixed in this stub; Minecraft's border can be moved and resized.
     */
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = this.size / 2.0;
        return pos.getX() + 1 > this.centerX - half && pos.getX() < this.centerX + half
                && pos.getZ() + 1 > this.centerZ - half && pos.getZ() < this.centerZ + half;
    }

    public double getCenterX() {
        return this.centerX;
    }

    public double getCenterZ() {
        return this.centerZ;
    }

    public boolean isWithinBounds(double x, double z) {
        double half = this.size / 2.0;
        return x >= this.centerX - half && x < this.centerX + half && z >= this.centerZ - half && z < this.centerZ + half;
    }
}
