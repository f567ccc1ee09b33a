// Stand-in for EMI's EmiPacket: one of the viewer's payloads, written to a buffer and applied to a player.
package dev.emi.emi.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface EmiPacket extends CustomPacketPayload {
    void write(FriendlyByteBuf buf);

    void apply(Player player);
}
