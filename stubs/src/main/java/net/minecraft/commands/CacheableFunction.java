// Stand-in for Minecraft's CacheableFunction: a data-pack function named by id.
package net.minecraft.commands;

import net.minecraft.resources.ResourceLocation;

public class CacheableFunction {
    private final ResourceLocation id;

    public CacheableFunction(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return this.id;
    }
}
