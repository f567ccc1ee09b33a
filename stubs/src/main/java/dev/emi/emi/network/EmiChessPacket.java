// Stand-in for EMI's EmiChessPacket: a move of the chess sidebar's game between two players.
package dev.emi.emi.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public abstract class EmiChessPacket implements EmiPacket {
    protected final UUID uuid;
    protected final byte type, start, end;

    protected EmiChessPacket(UUID uuid, byte type, byte start, byte end) {
        this.uuid = uuid;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    protected EmiChessPacket(FriendlyByteBuf buf) {
        this(new UUID(buf.readLong(), buf.readLong()), buf.readByte(), buf.readByte(), buf.readByte());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
        buf.writeByte(type);
        buf.writeByte(start);
        buf.writeByte(end);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return EmiNetwork.CHESS;
    }

    public static class C2S extends EmiChessPacket {
        public C2S(FriendlyByteBuf buf) {
            super(buf);
        }

        /** Passes the move on to the other player. */
        @Override
        public void apply(Player player) {
            if (player.level().getPlayerByUUID(uuid) instanceof net.minecraft.server.level.ServerPlayer other) {
                EmiNetwork.sendToClient(other, new S2C(player.getUUID(), type, start, end));
            }
        }
    }

    public static class S2C extends EmiChessPacket {
        public S2C(UUID uuid, byte type, byte start, byte end) {
            super(uuid, type, start, end);
        }

        public S2C(FriendlyByteBuf buf) {
            super(buf);
        }

        /**
         * Empty in this stub, unlike EMI, whose client passes the received move to its chess game.
         */
        @Override
        public void apply(Player player) {
        }
    }
}
