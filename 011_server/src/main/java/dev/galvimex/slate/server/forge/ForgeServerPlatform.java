package dev.galvimex.slate.server.forge;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.platform.ServerPlatform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.handler.DefaultPermissionHandler;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

import org.jetbrains.annotations.Nullable;

/**
 * Offers Slate's boolean permission nodes to the active Forge permission handler and
 * asks that handler about them.
 */
public final class ForgeServerPlatform implements ServerPlatform {
    /**
     * The boolean nodes, keyed by Slate id. Each node's default resolver sets
     * {@link #DEFAULTED}, so a probe can tell a real answer from the node's default.
     */
    private static final Map<String, PermissionNode<Boolean>> NODES = new ConcurrentHashMap<>();
    /**
     * Per thread, so concurrent probes cannot see each other's flag; it is reset before and after
     * every probe.
     */
    private static final ThreadLocal<Boolean> DEFAULTED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Registers every boolean node in {@link Perms#declared()} for other mods to see and grant. */
    static void gather(PermissionGatherEvent.Nodes event) {
        for (Perms.Node node : Perms.declared()) {
            // Boolean nodes with a path only.
            if (node.number() || node.path().isEmpty()) {
                continue;
            }
            try {
                // computeIfAbsent keeps one node instance per id if the gather event fires more
                // than once.
                PermissionNode<Boolean> registered = NODES.computeIfAbsent(
                    node.id(), id -> new PermissionNode<>(
                        node.module(), node.path(), PermissionTypes.BOOLEAN,
                        (player, uuid, context) -> {
                            // Only marks the fallback; the false returned is what Forge sees when
                            // no probe is running.
                            DEFAULTED.set(Boolean.TRUE);
                            return Boolean.FALSE;
                        }));
                event.addNodes(registered);
            } catch (RuntimeException e) {
                // Registration failed: forget the node so it is never queried.
                NODES.remove(node.id());
                SlateServer.LOGGER.debug("[Slate Server] {} is not offered to other permission mods: {}",
                    node.id(), e.toString());
            }
        }
    }

    /** The external handler now running, or null. */
    private static @Nullable ResourceLocation activeHandler() {
        try {
            ResourceLocation handler = PermissionAPI.getActivePermissionHandler();
            // Forge's built-in handler counts as no external handler, because it only returns node
            // defaults.
            return handler == null || DefaultPermissionHandler.IDENTIFIER.equals(handler) ? null : handler;
        } catch (RuntimeException e) {
            // Treat as no external handler.
            return null;
        }
    }

    @Override
    public @Nullable String externalPermissions() {
        ResourceLocation handler = activeHandler();
        return handler == null ? null : handler.toString();
    }

    @Override
    public @Nullable Boolean externalPermission(ServerPlayer player, String node) {
        // Looked up by Slate id, the same key used while gathering.
        PermissionNode<Boolean> registered = NODES.get(node);
        // Nodes skipped or dropped while gathering are never queried, and without an external
        // handler every default would be a non-answer.
        if (registered == null || activeHandler() == null) {
            return null;
        }
        try {
            // A handler that fell back to the node's default gives no answer.
            DEFAULTED.set(Boolean.FALSE);
            Boolean answer = PermissionAPI.getPermission(player, registered);
            // The default resolver ran during this call, so the handler had no grant of its own;
            // answer null rather than false.
            return DEFAULTED.get() ? null : answer;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Also cleared on failure, so a later resolver call outside a probe starts from false.
            DEFAULTED.set(Boolean.FALSE);
        }
    }

    @Override
    public boolean isFakePlayer(Player player) {
        return player instanceof FakePlayer;
    }
}
