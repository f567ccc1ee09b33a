// Stand-in for NeoForge's ItemCapability: a named kind of service (type T) an item stack offers, asked with a context C.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class ItemCapability<T, C> {
    private final ResourceLocation name;

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) {
        // A new key every call, and the type is dropped; NeoForge reuses one per name.
        return new ItemCapability<>(name);
    }

    public ResourceLocation name() {
        return this.name;
    }
}
