package dev.galvimex.slate.core.fabric;

import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Serves {@link SlateNetwork} through the Fabric networking API. */
public final class FabricNetwork {

  private FabricNetwork() {}

  /** The server half, installed by {@link SlateFabric} on every game. */
  public static void installServer() {
    SlateNetwork.get().installServer(new Server());
  }

  /** The client half, installed by {@link SlateFabricClient}. */
  public static void installClient() {
    SlateNetwork.get().installClient(new Client());
  }

  /** Registers each type for its directions, and the server's receiver; Fabric runs it on the server thread. */
  private static final class Server implements SlateNetwork.ServerSide {
    @Override
    public <T extends CustomPacketPayload> void bind(SlateNetwork.Channel<T> channel) {
      // A channel that flows both ways is registered for both directions.
      if (channel.flow().toServer()) {
        // The type is registered before its receiver, as Fabric needs in order to decode it.
        PayloadTypeRegistry.playC2S().register(channel.type(), channel.codec());
        ServerPlayNetworking.registerGlobalReceiver(channel.type(),
            (payload, context) -> channel.handler().handle(payload, NetContext.server(context.player())));
      }
      if (channel.flow().toClient()) {
        // The server only needs the type to encode it; it takes no receiver for this direction.
        PayloadTypeRegistry.playS2C().register(channel.type(), channel.codec());
      }
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
      // True only when the player's client has announced a receiver for the type, so sending to a
      // client without Slate can be skipped.
      return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public void send(ServerPlayer player, CustomPacketPayload payload) {
      ServerPlayNetworking.send(player, payload);
    }
  }

  /** The client's receivers; kept apart so a dedicated server never loads a client class. */
  private static final class Client implements SlateNetwork.ClientSide {
    @Override
    public <T extends CustomPacketPayload> void bind(SlateNetwork.Channel<T> channel) {
      if (channel.flow().toClient()) {
        // The types were registered by the server half, which runs on every game, so the client
        // half adds only its receivers.
        ClientPlayNetworking.registerGlobalReceiver(channel.type(),
            (payload, context) -> channel.handler().handle(payload, NetContext.client()));
      }
    }

    @Override
    public boolean serverHas(CustomPacketPayload.Type<?> type) {
      // True only when the server announced a receiver for this type.
      return ClientPlayNetworking.canSend(type);
    }

    @Override
    public void send(CustomPacketPayload payload) {
      ClientPlayNetworking.send(payload);
    }
  }
}
