// Stand-in for Minecraft's FluidState: one state of a fluid (its amount and whether it falls).
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /** The block this state makes when placed as a block. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        return getType().createLegacyBlock(this);
    }

    public Fluid getType() {
        return this.owner;
    }

    public boolean isEmpty() {
        return this.owner.isEmpty();
    }

    public boolean isSource() {
        return this.owner.isSource(this);
    }

    public int getAmount() {
        return this.owner.getAmount(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return this.owner.is(tag);
    }

    public boolean is(Fluid fluid) {
        return this.owner == fluid;
    }
}
