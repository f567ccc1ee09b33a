// Stand-in for EMI's CommandS2CPacket: a /emi command's effect sent to the client.
package dev.emi.emi.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class CommandS2CPacket implements EmiPacket {
    public final byte type;

    public CommandS2CPacket(byte type) {
        this.type = type;
    }

    public CommandS2CPacket(FriendlyByteBuf buf) {
        this.type = buf.readByte();
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeByte(type);
    }

    /**
     * Empty in this stub, unlike EMI, which carries out the command on the client.
     */
    @Override
    public void apply(Player player) {
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return EmiNetwork.COMMAND;
    }
}
