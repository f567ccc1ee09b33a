/*
 * Entry that NeoForge constructs for Slate's core. It runs the shared setup and hooks the network
 * onto the mod bus. It then forwards server start, stop, end-of-tick and player login and logout
 * events from NeoForge's game bus to the matching SlateEvents.
 */
package dev.galvimex.slate.core.neoforge;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** NeoForge entry of Slate's core. Subscribes NeoForge's server events → {@link SlateEvents}, as SlateFabric does. */
@Mod(Slate.MOD_ID)
public final class SlateNeoForge {

  public SlateNeoForge(IEventBus modBus) {
    Slate.init();
    // Done in the constructor so the listener is on the mod bus before NeoForge asks for payload
    // registrations.
    NeoForgeNetwork.install(modBus);

    IEventBus bus = NeoForge.EVENT_BUS;
    bus.addListener(ServerStartedEvent.class,
        e -> SlateEvents.SERVER_STARTED.invoke(l -> l.accept(e.getServer())));
    bus.addListener(ServerStoppingEvent.class,
        e -> SlateEvents.SERVER_STOPPING.invoke(l -> l.accept(e.getServer())));
    // The Post event fires after each server tick, which is what SERVER_TICK_END reports.
    bus.addListener(ServerTickEvent.Post.class,
        e -> SlateEvents.SERVER_TICK_END.invoke(l -> l.accept(e.getServer())));
    // These events carry any Player. Only a ServerPlayer is forwarded, so any other player entity
    // raises no Slate event.
    bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
      if (e.getEntity() instanceof ServerPlayer player) SlateEvents.PLAYER_JOINED.invoke(l -> l.accept(player));
    });
    bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
      if (e.getEntity() instanceof ServerPlayer player) SlateEvents.PLAYER_LEFT.invoke(l -> l.accept(player));
    });
  }
}
