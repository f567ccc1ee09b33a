package dev.galvimex.slate.server.neoforge;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.platform.ServerPlatform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge's {@link ServerPlatform} — it registers permission nodes.
 *
 * <p>When a mod other than NeoForge's default has installed its own permission
 * handler via {@link PermissionAPI}, its answers are passed on:
 * <ul>
 *   <li>{@link #externalPermissions()} — the active handler's identifier.
 *   <li>{@link #externalPermission} — the handler's answer for a node, or
 *       {@code null} when the node is unknown, no external handler is active,
 *       the query fails, or the handler only returned the node's default.
 * </ul>
 */
public final class NeoForgeServerPlatform implements ServerPlatform {

    /** Slate's declared nodes that were offered to NeoForge, by node id. */
    private static final Map<String, PermissionNode<Boolean>> NODES = new ConcurrentHashMap<>();
    /** Set when a handler defers; read right after the call on the deciding thread. */
    private static final ThreadLocal<Boolean> DEFAULTED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Offer Slate's declared boolean nodes to NeoForge's permission API.
     *
     * <p>A node NeoForge refuses stays Slate-only and is logged at debug level.
     */
    static void gather(final PermissionGatherEvent.Nodes event) {
        for (final var declared : Perms.declared()) {
            // Numeric nodes are never offered, since only boolean nodes get registered here. A
            // node with an empty path has no name to offer.
            if (declared.number() || declared.path().isEmpty()) {
                continue;
            }
            try {
                // The resolver runs only when a handler falls back to the node's default. It flags
                // the fallback for the current thread and answers false.
                var node = NODES.computeIfAbsent(declared.id(), id -> new PermissionNode<>(declared.module(),
                        declared.path(), PermissionTypes.BOOLEAN, (player, uuid, context) -> {
                            DEFAULTED.set(Boolean.TRUE);
                            return Boolean.FALSE;
                        }));
                event.addNodes(node);
            } catch (final RuntimeException e) {
                // A node that failed to register is dropped from the map, so externalPermission
                // returns null for it rather than asking NeoForge about a node it never took.
                NODES.remove(declared.id());
                SlateServer.LOGGER.debug("[Slate Server] {} is not offered to other permission mods: {}", declared.id(),
                        e.toString());
            }
        }
    }

    /**
     * The active handler, or {@code null} when it is NeoForge's default handler,
     * absent, or cannot be queried.
     */
    private static @Nullable ResourceLocation activeHandler() {
        try {
            final var id = PermissionAPI.getActivePermissionHandler();
            // The default handler counts as no external handler, so Slate keeps deciding for
            // itself.
            return id == null || DefaultPermissionHandler.IDENTIFIER.equals(id) ? null : id;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    @Override
    public @Nullable String externalPermissions() {
        final var id = activeHandler();
        return id == null ? null : id.toString();
    }

    @Override
    public @Nullable Boolean externalPermission(final ServerPlayer player, final String node) {
        final var registered = NODES.get(node);
        // Only nodes offered to NeoForge can be asked, and only of a non-default handler.
        if (registered == null || activeHandler() == null) {
            return null;
        }
        try {
            // This is cleared before the query so a flag left over from an earlier query on this
            // thread cannot mark this answer as a default.
            DEFAULTED.set(Boolean.FALSE);
            // Any default resolver run inside this call sets DEFAULTED on this same thread.
            final Boolean answer = PermissionAPI.getPermission(player, registered);
            // A defaulted answer is the handler saying NOTHING, dressed as a no.
            return DEFAULTED.get() ? null : answer;
        } catch (final RuntimeException e) {
            return null;
        } finally {
            // The flag is cleared again even when the query throws, so no stale value stays on a
            // reused thread.
            DEFAULTED.set(Boolean.FALSE);
        }
    }

    @Override
    public boolean isFakePlayer(final Player player) {
        // NeoForge's fake players stand in for machines and automation. Callers can use this to
        // tell them apart from real connections.
        return player instanceof FakePlayer;
    }
}
