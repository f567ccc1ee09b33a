// Stand-in for Forge's PayloadProtocol: a payload channel being built; its play phase takes the payload types.
package net.minecraftforge.network.payload;

import net.minecraft.resources.ResourceLocation;

public final class PayloadProtocol {
    private final ResourceLocation name;

    public PayloadProtocol(ResourceLocation name) {
        this.name = name;
    }

    /** The payload types of the play phase. */
    public PayloadFlow play() {
        return new PayloadFlow(name);
    }
}
