// Stand-in for Forge's FluidType: a kind of fluid, here known by the vanilla fluid tag it stands for.
package net.minecraftforge.fluids;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public class FluidType {
    private final TagKey<Fluid> tag;

    public FluidType(TagKey<Fluid> tag) {
        this.tag = tag;
    }

    public TagKey<Fluid> getTag() {
        return this.tag;
    }
}
