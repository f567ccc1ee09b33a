// Stand-in for Minecraft's EntityAccess: what entity storage needs to know of an entity.
package net.minecraft.world.level.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public interface EntityAccess {
    int getId();

    UUID getUUID();

    BlockPos blockPosition();

    AABB getBoundingBox();
}
