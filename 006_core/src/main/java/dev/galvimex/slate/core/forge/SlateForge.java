package dev.galvimex.slate.core.forge;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Forge entry of Slate's core. Subscribes Forge's server events → {@link SlateEvents}, as SlateFabric does. */
@Mod(Slate.MOD_ID)
public final class SlateForge {

  /**
   * Slate.init runs before any listener is added, so no Slate event can fire before the core is
   * set up.
   */
  public SlateForge() {
    Slate.init();
    // This runs on the client and on a dedicated server alike; only the client half is gated
    // below.
    ForgeNetwork.installServer();

    // These go on Forge's game bus. Each one forwards a Forge event to the SlateEvents hook of the
    // same meaning.
    IEventBus bus = MinecraftForge.EVENT_BUS;
    bus.addListener(EventPriority.NORMAL, false, ServerStartedEvent.class,
        e -> SlateEvents.SERVER_STARTED.invoke(l -> l.accept(e.getServer())));
    bus.addListener(EventPriority.NORMAL, false, ServerStoppingEvent.class,
        e -> SlateEvents.SERVER_STOPPING.invoke(l -> l.accept(e.getServer())));
    // Forge posts each tick twice, at its start and its end; Slate hears the end.
    bus.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, e -> {
      if (e.phase == TickEvent.Phase.END) SlateEvents.SERVER_TICK_END.invoke(l -> l.accept(e.getServer()));
    });
    bus.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class, e -> {
      // Only a ServerPlayer is passed on. A login whose entity is any other kind of player reaches
      // no Slate listener.
      if (e.getEntity() instanceof ServerPlayer player) SlateEvents.PLAYER_JOINED.invoke(l -> l.accept(player));
    });
    bus.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent.class, e -> {
      if (e.getEntity() instanceof ServerPlayer player) SlateEvents.PLAYER_LEFT.invoke(l -> l.accept(player));
    });

    // On a dedicated server the client classes are never loaded.
    if (FMLEnvironment.dist.isClient()) SlateForgeClient.init();
  }
}
