// Stand-in for ForgeMod: Forge's own registered things the project names.
package net.minecraftforge.common;

import net.minecraft.tags.FluidTags;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<FluidType> WATER_TYPE = RegistryObject.of(new FluidType(FluidTags.WATER));
}
