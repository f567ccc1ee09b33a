/*
 * Wires Slate Server into NeoForge when the mod is constructed: it registers the server module,
 * then adds listeners on the game event bus that forward command registration, chat, damage, death
 * and clone events to ServerCommands and ServerHooks. The chat and damage listeners cancel their
 * event when the hook returns false, while the death and clone listeners only report. Node
 * gathering goes to NeoForgeServerPlatform.gather, which fills the node map that later permission
 * queries read.
 */
package dev.galvimex.slate.server.neoforge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.server.ServerHooks;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.command.ServerCommands;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/** NeoForge entry point for Slate Server. */
@Mod("slate_server")
public final class SlateServerNeoForge {

    /**
     * The mod bus and container go unused; every listener is added to NeoForge.EVENT_BUS.
     */
    public SlateServerNeoForge(final IEventBus modBus, final ModContainer container) {
        Modules.register(SlateServer.MODULE);
        // LOW priority runs command registration after normal-priority listeners of the same
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, RegisterCommandsEvent.class,
                event -> ServerCommands.register(event.getDispatcher(), event.getBuildContext()));

        // Chat: cancel messages the server hooks reject.
        NeoForge.EVENT_BUS.addListener(ServerChatEvent.class, event -> {
            if (!ServerHooks.allowChat(event.getPlayer(), event.getRawText())) {
                event.setCanceled(true);
            }
        });

        // Damage: cancel incoming damage to players that the server hooks reject.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            // Only server players are checked, so damage to any other living entity is never
            // cancelled here.
            if (event.getEntity() instanceof final ServerPlayer player
                    && !ServerHooks.allowDamage(player, event.getSource(), event.getAmount())) {
                event.setCanceled(true);
            }
        });

        // Player deaths, seen last.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, event -> {
            // LOWEST priority runs this after every higher-priority listener of the death event.
            if (event.getEntity() instanceof final ServerPlayer player) {
                ServerHooks.died(player);
            }
        });

        // Player clone: pass the old and new player, and whether it was not a death.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, event -> {
            if (event.getEntity() instanceof final ServerPlayer to
                    && event.getOriginal() instanceof final ServerPlayer from) {
                // isWasDeath is negated, so the hook receives true when the copy did not come from
                // dying.
                ServerHooks.copied(from, to, !event.isWasDeath());
            }
        });

        // Offer Slate's permission nodes to NeoForge's permission API.
        NeoForge.EVENT_BUS.addListener(PermissionGatherEvent.Nodes.class, NeoForgeServerPlatform::gather);
    }
}
