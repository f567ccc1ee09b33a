// Stand-in for Minecraft's Fluid: a kind of fluid with its state definition and default state,
// known in the fluid registry.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;
    private Holder.Reference<Fluid> holder;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        this.createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        this.registerDefaultState(this.stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(FluidState state) {
        this.defaultFluidState = state;
    }

    /** The bucket that holds this fluid; air for a fluid no bucket holds. */
    public net.minecraft.world.item.Item getBucket() {
        // Abstract in Minecraft; here a fluid without an override gives air.
        return net.minecraft.world.item.Items.AIR;
    }

    /** The block this fluid makes when placed as a block. */
    protected net.minecraft.world.level.block.state.BlockState createLegacyBlock(FluidState state) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    public final FluidState defaultFluidState() {
        return this.defaultFluidState;
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return this.stateDefinition;
    }

    public boolean is(TagKey<Fluid> tag) {
        Holder.Reference<Fluid> holder = this.builtInRegistryHolder();
        // An unregistered fluid is in no tag here; Minecraft's holder exists from construction.
        return holder != null && holder.is(tag);
    }

    protected boolean isEmpty() {
        return false;
    }

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    public float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    /** The fluid's registry entry, or null before it is registered. */
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        if (this.holder == null) {
            this.holder = BuiltInRegistries.FLUID.getResourceKey(this)
                    .flatMap(BuiltInRegistries.FLUID::getHolder).orElse(null);
        }
        return this.holder;
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
