// Stand-in for Minecraft's VoxelShape: a block's collision shape, kept as one box (or none).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class VoxelShape {
    @Nullable private final AABB box;

    public VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        // Empty gives 0 here; the game gives negative infinity.
        if (box == null) return 0;
        return switch (axis) {
            case X -> box.maxX;
            case Y -> box.maxY;
            case Z -> box.maxZ;
        };
    }
}
