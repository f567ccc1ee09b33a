// Stand-in for ForgeMod: Forge's own registered things the project names.
package net.minecraftforge.common;

import net.minecraft.tags.FluidTags;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    /** Forge 47's block reach attribute; here the game's block interaction range. */
    public static final RegistryObject<net.minecraft.world.entity.ai.attributes.Attribute> BLOCK_REACH =
            RegistryObject.of(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE.value());

    public static final RegistryObject<FluidType> WATER_TYPE = RegistryObject.of(new FluidType(FluidTags.WATER));
}
