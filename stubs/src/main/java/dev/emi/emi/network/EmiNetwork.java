// Stand-in for EMI's EmiNetwork: the viewer's payload types and its sender to clients.
package dev.emi.emi.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class EmiNetwork {
    public static final CustomPacketPayload.Type<FillRecipeC2SPacket> FILL_RECIPE = type("fill_recipe");
    public static final CustomPacketPayload.Type<CreateItemC2SPacket> CREATE_ITEM = type("create_item");
    public static final CustomPacketPayload.Type<EmiChessPacket> CHESS = type("chess");
    public static final CustomPacketPayload.Type<PingS2CPacket> PING = type("ping");
    public static final CustomPacketPayload.Type<CommandS2CPacket> COMMAND = type("command");

    private static BiConsumer<ServerPlayer, CustomPacketPayload> clientSender = (p, m) -> {};

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("emi", path));
    }

    public static void initServer(BiConsumer<ServerPlayer, CustomPacketPayload> sender) {
        clientSender = sender;
    }

    public static void sendToClient(ServerPlayer player, EmiPacket packet) {
        clientSender.accept(player, packet);
    }
}
