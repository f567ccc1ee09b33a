// Stand-in for Minecraft's LavaFluid: lava, as a source and as a flowing fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;

public abstract class LavaFluid extends FlowingFluid {
    @Override
    public Fluid getFlowing() {
        return Fluids.FLOWING_LAVA;
    }

    @Override
    public Fluid getSource() {
        return Fluids.LAVA;
    }

    @Override
    public net.minecraft.world.item.Item getBucket() {
        return net.minecraft.world.item.Items.LAVA_BUCKET;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState createLegacyBlock(FluidState state) {
        // Gives the default lava block whatever the fluid state is, unlike Minecraft, which sets
        // the block's level from the state's amount and falling flag.
        return net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
    }

    /** Still lava: always a full block. */
    public static class Source extends LavaFluid {
        @Override
        public boolean isSource(FluidState state) {
            return true;
        }

        @Override
        public int getAmount(FluidState state) {
            return 8;
        }
    }

    /** Moving lava, with a level from 1 to 8. */
    public static class Flowing extends LavaFluid {
        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        public int getAmount(FluidState state) {
            return state.getValue(LEVEL);
        }
    }
}
