/*
 * Server-side Fabric entrypoint that initialises Slate and its server networking, then relays
 * Fabric server callbacks into the matching SlateEvents: server started, stopping, end of each
 * tick, and player join and disconnect.
 */
package dev.galvimex.slate.core.fabric;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/** Fabric {@link ModInitializer}. Subscribes Fabric lifecycle → {@link SlateEvents}. */
public final class SlateFabric implements ModInitializer {

  @Override
  public void onInitialize() {
    Slate.init();
    FabricNetwork.installServer();

    // The casts pin each lambda to its Fabric callback type, and each relay passes the server
    // argument through unchanged to every SlateEvents listener via invoke.
    ServerLifecycleEvents.SERVER_STARTED.register(
        (ServerLifecycleEvents.ServerStarted) s -> SlateEvents.SERVER_STARTED.invoke(l -> l.accept(s)));
    ServerLifecycleEvents.SERVER_STOPPING.register(
        (ServerLifecycleEvents.ServerStopping) s -> SlateEvents.SERVER_STOPPING.invoke(l -> l.accept(s)));
    ServerTickEvents.END_SERVER_TICK.register(
        (ServerTickEvents.EndTick) s -> SlateEvents.SERVER_TICK_END.invoke(l -> l.accept(s)));
    // Join and disconnect hand listeners only h.method_32311(); the sender and server arguments
    // are dropped.
    ServerPlayConnectionEvents.JOIN.register(
        (h, sender, s) -> SlateEvents.PLAYER_JOINED.invoke(l -> l.accept(h.method_32311())));
    ServerPlayConnectionEvents.DISCONNECT.register(
        (h, s) -> SlateEvents.PLAYER_LEFT.invoke(l -> l.accept(h.method_32311())));
  }
}
