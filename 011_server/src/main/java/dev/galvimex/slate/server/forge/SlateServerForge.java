/*
 * Connects the Slate server module to Forge when the mod is constructed. It registers the module,
 * then adds Forge event-bus listeners that hand work to ServerCommands, ServerHooks and
 * ForgeServerPlatform. Chat is cancelled when ServerHooks refuses it. An attack is cancelled only
 * when the damage would land and ServerHooks refuses it. Deaths and clones are passed on only for
 * ServerPlayers.
 */
package dev.galvimex.slate.server.forge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.server.ServerHooks;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.command.ServerCommands;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;

@Mod("slate_server")
public final class SlateServerForge {
    public SlateServerForge() {
        FMLJavaModLoadingContext.get().getModEventBus();
        Modules.register(SlateServer.MODULE);

        // LOW priority makes command registration run after the listeners at higher priorities.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, RegisterCommandsEvent.class,
            event -> ServerCommands.register(event.getDispatcher(), event.getBuildContext()));

        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerChatEvent.class, event -> {
            if (!chatAllowed(event.getPlayer(), event.getRawText())) {
                event.setCanceled(true);
            }
        });

        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingAttackEvent.class, event -> {
            // Non-player entities are ignored, and ServerHooks.allowDamage is asked only about
            // hits that pass the lands check.
            if (event.getEntity() instanceof ServerPlayer player && lands(player, event.getSource())) {
                if (!ServerHooks.allowDamage(player, event.getSource(), event.getAmount())) {
                    event.setCanceled(true);
                }
            }
        });

        // LOWEST priority means this runs after the other listeners. Because cancelled events are
        // not received, a death another listener cancels never reaches ServerHooks.died.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerHooks.died(player);
            }
        });

        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.Clone.class, event -> {
            if (event.getEntity() instanceof ServerPlayer to && event.getOriginal() instanceof ServerPlayer from) {
                // The flag is true when the clone did not come from a death.
                ServerHooks.copied(from, to, !event.isWasDeath());
            }
        });

        // Offers Slate's boolean nodes to other permission mods.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PermissionGatherEvent.Nodes.class,
            ForgeServerPlatform::gather);
    }

    /** Whether the damage would actually reach the player. */
    private static boolean lands(ServerPlayer player, DamageSource source) {
        // Each early false return marks a hit that would not land, so the damage hook is skipped
        // for it.
        if (player.m_150110_().f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        if (player.m_21224_()) {
            return false;
        }
        // A source in this tag lands only while the player lacks the checked effect.
        return !source.m_269533_(DamageTypeTags.f_268745_) || !player.m_21023_(MobEffects.f_19607_);
    }

    /** Runs the chat check on the server thread, allowing the message if it fails or times out. */
    private static boolean chatAllowed(ServerPlayer player, String text) {
        MinecraftServer server = player.m_20194_();
        // With no server, or when already on the server thread, the check runs directly, because
        // waiting on a task queued to the current thread would block it.
        if (server == null || server.m_18695_()) {
            return ServerHooks.allowChat(player, text);
        }
        try {
            // Otherwise the check is queued on the server thread, and this thread blocks for up to
            // 10 seconds.
            return server.m_18691_(() -> ServerHooks.allowChat(player, text)).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it, and the message is allowed.
            Thread.currentThread().interrupt();
            return true;
        } catch (ExecutionException | TimeoutException e) {
            // A failed or timed-out check allows the message, so a broken or slow hook never
            // silences chat.
            return true;
        }
    }
}
