// Stand-in for Minecraft's WallBannerBlock: the banners hung on walls, turned by their facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class WallBannerBlock {
    /**
     * This stub is no block, only a facing property, unlike Minecraft's wall banner.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);

    private WallBannerBlock() {
    }
}
