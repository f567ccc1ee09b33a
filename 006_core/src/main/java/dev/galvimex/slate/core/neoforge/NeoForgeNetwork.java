package dev.galvimex.slate.core.neoforge;

import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Serves {@link SlateNetwork} through NeoForge's payload registrar. */
final class NeoForgeNetwork {

  private NeoForgeNetwork() {}

  /**
   * NeoForge registers each payload type once, for both sides, while it asks for them: the server
   * half is installed then, and binds every channel registered so far.
   */
  static void install(IEventBus modBus) {
    // Version "1". optional() lets a peer without these channels still connect, so the other side
    // may lack a channel, which canSend and serverHas check.
    modBus.addListener(RegisterPayloadHandlersEvent.class,
        e -> SlateNetwork.get().installServer(new Server(e.registrar("1").optional())));
  }

  /** The client half, installed by {@link SlateNeoForgeClient}. */
  static void installClient() {
    SlateNetwork.get().installClient(new Client());
  }

  private record Server(PayloadRegistrar registrar) implements SlateNetwork.ServerSide {
    @Override
    public <T extends CustomPacketPayload> void bind(SlateNetwork.Channel<T> channel) {
      // The handler runs on the side that receives the payload.
      IPayloadHandler<T> handler = (payload, context) -> channel.handler().handle(payload,
          context.flow() == PacketFlow.SERVERBOUND ? NetContext.server((ServerPlayer) context.player()) : NetContext.client());
      // A channel with neither direction is not registered at all.
      boolean toServer = channel.flow().toServer();
      boolean toClient = channel.flow().toClient();
      if (toServer && toClient) {
        registrar.playBidirectional(channel.type(), channel.codec(), handler);
      } else if (toServer) {
        registrar.playToServer(channel.type(), channel.codec(), handler);
      } else if (toClient) {
        registrar.playToClient(channel.type(), channel.codec(), handler);
      }
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
      // Checks this player's connection, since a client may lack an optional channel.
      return player.connection.hasChannel(type);
    }

    @Override
    public void send(ServerPlayer player, CustomPacketPayload payload) {
      PacketDistributor.sendToPlayer(player, payload);
    }
  }

  /** The registrar took the client's handlers too; this half only sends. */
  private static final class Client implements SlateNetwork.ClientSide {
    @Override
    public <T extends CustomPacketPayload> void bind(SlateNetwork.Channel<T> channel) {}

    @Override
    public boolean serverHas(CustomPacketPayload.Type<?> type) {
      // With no connection (not in a world) the answer is false.
      return Minecraft.getInstance().getConnection() != null && Minecraft.getInstance().getConnection().hasChannel(type);
    }

    @Override
    public void send(CustomPacketPayload payload) {
      PacketDistributor.sendToServer(payload);
    }
  }
}
