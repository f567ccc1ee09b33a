// Stand-in for Minecraft's ItemBlockRenderTypes: the tables of which render layer each block and
// fluid is drawn in; what is not listed is solid. The tables start empty and keep what is put in.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();
    private static final Map<Fluid, RenderType> TYPE_BY_FLUID = new HashMap<>();

    public static RenderType getChunkRenderType(BlockState state) {
        RenderType type = TYPE_BY_BLOCK.get(state.getBlock());
        // Always solid here; the game's table lists glass, leaves and others.
        return type != null ? type : RenderType.solid();
    }

    public static RenderType getRenderLayer(FluidState fluid) {
        RenderType type = TYPE_BY_FLUID.get(fluid.getType());
        return type != null ? type : RenderType.solid();
    }
}
