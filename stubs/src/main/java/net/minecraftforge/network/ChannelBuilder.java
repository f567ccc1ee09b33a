// Stand-in for Forge's ChannelBuilder: names a network channel and builds it; here its payloads travel the stand-in's
// in-process link (see Channel).
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.payload.PayloadProtocol;

public final class ChannelBuilder {
    private final ResourceLocation name;

    private ChannelBuilder(ResourceLocation name) {
        this.name = name;
    }

    public static ChannelBuilder named(ResourceLocation name) {
        return new ChannelBuilder(name);
    }

    /** Lets a client or server without this channel connect all the same. */
    public ChannelBuilder optional() {
        return this;
    }

    /** A channel carrying the game's custom payloads, each type with its own codec. */
    public PayloadProtocol payloadChannel() {
        return new PayloadProtocol(name);
    }
}
