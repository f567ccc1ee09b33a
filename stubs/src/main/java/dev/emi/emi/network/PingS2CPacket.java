// Stand-in for EMI's PingS2CPacket: tells a joining client the server has the viewer.
package dev.emi.emi.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class PingS2CPacket implements EmiPacket {
    public PingS2CPacket() {
    }

    public PingS2CPacket(FriendlyByteBuf buf) {
    }

    @Override
    public void write(FriendlyByteBuf buf) {
    }

    /** Marks that the server runs the viewer, so fills go through packets. */
    @Override
    public void apply(Player player) {
        dev.emi.emi.platform.EmiClient.onServer = true;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return EmiNetwork.PING;
    }
}
