// Stand-in for Forge's Channel: sends its payloads over the stand-in's in-process link, handed over at the end of the
// receiving side's Forge tick, on that side's thread, and tells whether the other end of a connection has it.
package net.minecraftforge.network;

import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public final class Channel<MSG> {
    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.END) PlayLink.TO_SERVER.deliver();
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.END) PlayLink.TO_CLIENT.deliver();
        });
    }

    private final ResourceLocation name;

    public Channel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * Whether the other end of the connection has this channel: the client's end asks of the server, the server's end
     * of a player's client, which has it while it is connected (both ends run the same mods in-process).
     */
    public boolean isRemotePresent(Connection connection) {
        ServerPlayer linked = PlayLink.player();
        if (linked == null) return false;
        return connection.getReceiving() == PacketFlow.CLIENTBOUND || linked.connection.getConnection() == connection;
    }

    /** Sends the payload; a player with no client behind it gets nothing. */
    public void send(MSG message, PacketDistributor.PacketTarget target) {
        CustomPacketPayload payload = (CustomPacketPayload) message;
        if (target.toServer) {
            PlayLink.TO_SERVER.send(payload);
        } else if (target.player != null && target.player == PlayLink.player()) {
            PlayLink.TO_CLIENT.send(payload);
        }
    }
}
