// Stand-in for Minecraft's EmptyFluid: the fluid of every block that holds none.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isSource(FluidState state) {
        return false;
    }

    @Override
    public int getAmount(FluidState state) {
        return 0;
    }

    @Override
    public float getOwnHeight(FluidState state) {
        return 0.0F;
    }
}
