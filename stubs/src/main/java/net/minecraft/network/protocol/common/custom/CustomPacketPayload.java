// Stand-in for Minecraft's CustomPacketPayload: a mod's packet, named by its Type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The id a payload travels under. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
