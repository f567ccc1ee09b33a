// Stand-in for NeoForge's BlockCapability: a named kind of service (type T) a block offers, asked with a context C.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> type;

    private BlockCapability(ResourceLocation name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) {
        // A new key every call; NeoForge reuses one key per name.
        return new BlockCapability<>(name, type);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return type;
    }
}
