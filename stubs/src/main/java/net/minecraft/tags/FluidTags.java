// Stand-in for Minecraft's FluidTags: the fluid tags the project names. Their contents are read
// from data/minecraft/tags/fluid/*.json when the fluid registry is set up.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** Every tag declared here, for the loader. */
    public static final List<TagKey<Fluid>> ALL = new ArrayList<>();

    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> LAVA = create("lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        TagKey<Fluid> key = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }
}
