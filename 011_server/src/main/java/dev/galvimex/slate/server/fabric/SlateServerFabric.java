/*
 * Wires the server module into Fabric. It registers SlateServer.MODULE first, then adds the mod's
 * commands in a phase after the default one. It also routes chat, player damage, player death and
 * player-copy events to ServerHooks. Each listener only forwards its arguments, and for the two
 * allow events the returned boolean decides whether the game goes ahead.
 */
package dev.galvimex.slate.server.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.server.ServerHooks;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.command.ServerCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** The Fabric entry point. */
public final class SlateServerFabric implements ModInitializer {

    /** A command registration phase ordered after the default one. */
    private static final class_2960 LATE = SlateServer.id("commands");

    @Override
    public void onInitialize() {
        Modules.register(SlateServer.MODULE);

        // The ordering puts LATE after the default phase, so listeners registered without a phase
        // have already filled the dispatcher before ServerCommands.register runs.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(
                Event.DEFAULT_PHASE, LATE);
        CommandRegistrationCallback.EVENT.register(
                LATE,
                (CommandRegistrationCallback) (dispatcher, registries, environment)
                        -> ServerCommands.register(dispatcher, registries));

        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((ServerMessageEvents.AllowChatMessage) (message, sender, params)
                -> ServerHooks.allowChat(sender, message.method_44862()));

        // Entities that are not server players are always let through. Only players reach
        // allowDamage, where false cancels the damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((ServerLivingEntityEvents.AllowDamage) (entity, source, amount)
                -> !(entity instanceof class_3222 player) || ServerHooks.allowDamage(player, source, amount));
        ServerLivingEntityEvents.AFTER_DEATH.register((ServerLivingEntityEvents.AfterDeath) (entity, source) -> {
            if (entity instanceof class_3222 player) ServerHooks.died(player);
        });
        ServerPlayerEvents.COPY_FROM.register((ServerPlayerEvents.CopyFrom) ServerHooks::copied);
    }
}
