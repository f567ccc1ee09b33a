package dev.galvimex.slate.core.forge;

import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.payload.PayloadFlow;

/** Serves {@link SlateNetwork} through Forge's payload channels: one channel per payload type, named by its id. */
final class ForgeNetwork {

  /** The built channels by payload type id. */
  private static final Map<ResourceLocation, Channel<CustomPacketPayload>> CHANNELS = new ConcurrentHashMap<>();

  private ForgeNetwork() {}

  /** The server half, installed by {@link SlateForge} on every game. */
  static void installServer() {
    SlateNetwork.get().installServer(new Server());
  }

  /** The client half, installed by {@link SlateForgeClient}. */
  static void installClient() {
    SlateNetwork.get().installClient(new Client());
  }

  /**
   * Forge builds a channel once, with the handlers of both sides: the server half builds each one,
   * and the handler runs on the side that receives the payload, on its game thread.
   */
  private static final class Server implements SlateNetwork.ServerSide {
    @Override
    public <T extends CustomPacketPayload> void bind(SlateNetwork.Channel<T> channel) {
      // Optional, so a client or server without Slate can still connect. That is why canSend and
      // serverHas check whether the other side has the channel before sending.
      PayloadFlow flow = ChannelBuilder.named(channel.type().id()).optional().payloadChannel().play();
      boolean toServer = channel.flow().toServer();
      boolean toClient = channel.flow().toClient();
      // A channel that flows neither way falls through to clientbound.
      flow = toServer && toClient ? flow.bidirectional() : toServer ? flow.serverbound() : flow.clientbound();
      // Binding the same type id again replaces the channel kept for it.
      CHANNELS.put(channel.type().id(), flow.add(channel.type(), channel.codec(), (payload, context) -> {
        // Forge calls this off the game thread; the queued work moves the handler onto the
        // receiving side's game thread.
        context.enqueueWork(() -> channel.handler().handle(payload,
            context.isServerSide() ? NetContext.server(context.getSender()) : NetContext.client()));
        // Marked handled at once; the handler itself runs later, from the queue.
        context.setPacketHandled(true);
      }).build());
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
      Channel<CustomPacketPayload> channel = CHANNELS.get(type.id());
      // False when the type was never bound or the player's client does not have the channel.
      return channel != null && channel.isRemotePresent(player.connection.getConnection());
    }

    @Override
    public void send(ServerPlayer player, CustomPacketPayload payload) {
      channel(payload).send(payload, PacketDistributor.PLAYER.with(player));
    }
  }

  /** The channels took the client's handlers too; this half only sends. */
  private static final class Client implements SlateNetwork.ClientSide {
    @Override
    public <T extends CustomPacketPayload> void bind(SlateNetwork.Channel<T> channel) {}

    @Override
    public boolean serverHas(CustomPacketPayload.Type<?> type) {
      Channel<CustomPacketPayload> channel = CHANNELS.get(type.id());
      // With no connection, as on the title screen, the answer is false.
      return channel != null && Minecraft.getInstance().getConnection() != null
          && channel.isRemotePresent(Minecraft.getInstance().getConnection().getConnection());
    }

    @Override
    public void send(CustomPacketPayload payload) {
      channel(payload).send(payload, PacketDistributor.SERVER.noArg());
    }
  }

  private static Channel<CustomPacketPayload> channel(CustomPacketPayload payload) {
    Channel<CustomPacketPayload> channel = CHANNELS.get(payload.type().id());
    // Sending a type that was never bound throws instead of dropping the payload.
    if (channel == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
    return channel;
  }
}
