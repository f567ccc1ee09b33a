// Stand-in for NeoForge's PacketDistributor: sends payloads to a player's client or to the server, over the
// stand-in's in-process link. A player with no client behind it gets nothing.
package net.neoforged.neoforge.network;

import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the linked player receives anything, unlike NeoForge.
        if (player != PlayLink.player()) return;
        PlayLink.TO_CLIENT.send(payload);
        for (CustomPacketPayload more : payloads) PlayLink.TO_CLIENT.send(more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PlayLink.TO_SERVER.send(payload);
        for (CustomPacketPayload more : payloads) PlayLink.TO_SERVER.send(more);
    }
}
