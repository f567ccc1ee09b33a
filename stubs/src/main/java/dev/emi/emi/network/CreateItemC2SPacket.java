// Stand-in for EMI's CreateItemC2SPacket: a creative client asking for a stack.
package dev.emi.emi.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class CreateItemC2SPacket implements EmiPacket {
    public final int mode;

    public CreateItemC2SPacket(int mode) {
        this.mode = mode;
    }

    public CreateItemC2SPacket(FriendlyByteBuf buf) {
        this.mode = buf.readByte();
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeByte(mode);
    }

    /**
     * Empty in this stub, unlike EMI, which creates the requested stack for the player.
     */
    @Override
    public void apply(Player player) {
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return EmiNetwork.CREATE_ITEM;
    }
}
