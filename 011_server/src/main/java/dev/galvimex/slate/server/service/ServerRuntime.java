package dev.galvimex.slate.server.service;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.ServerHooks;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.net.ServerNet;
import dev.galvimex.slate.server.permission.ExtraNodes;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Hooks Slate Server into the game's events.
 *
 * <p>Handlers read the current service when the event fires, so a
 * server restart during play cannot leave a stale reference behind.
 */
public final class ServerRuntime {

    /** Most client operations a player may send per second. */
    private static final int ACTIONS_PER_SECOND = 40;

    /**
     * This is guarded by the synchronized init(), so the handlers are registered only once per
     * process.
     */
    private static boolean initialised;
    private static volatile @Nullable ServerService service;

    /* Per-player operation count, reset every 20 ticks. */
    private static final Object2IntOpenHashMap<UUID> ACTIONS = new Object2IntOpenHashMap<>();
    /**
     * This keeps counting while no service runs, so the first clear after a start may come before
     * 20 ticks have passed.
     */
    private static int ticks;

    private ServerRuntime() {}

    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        ExtraNodes.init();

        SlateEvents.SERVER_STARTED.register(ServerRuntime::started);
        SlateEvents.SERVER_STOPPING.register(ServerRuntime::stopping);
        SlateEvents.SERVER_TICK_END.register(ServerRuntime::tick);

        SlateEvents.PLAYER_JOINED.register(player -> {
            // Each handler reads the field once into a local, so the null check and the call use
            // the same service.
            ServerService s = service;
            if (s != null) guarded("a player joining", () -> s.joined(player));
        });
        SlateEvents.PLAYER_LEFT.register(player -> {
            ServerService s = service;
            if (s != null) guarded("a player leaving", () -> s.left(player));
            // The count is removed even when no service is running, so nothing lingers for a
            // player who is gone.
            ACTIONS.removeInt(player.method_5667());
        });

        ServerHooks.CHAT.register((player, message) -> {
            ServerService s = service;
            // With no service running, chat and damage go ahead unchanged.
            return s == null || s.chat(player, message);
        });
        ServerHooks.DAMAGE.register((player, source, amount) -> {
            ServerService s = service;
            return s == null || s.damage(player, source, amount);
        });
        ServerHooks.DEATH.register(player -> {
            ServerService s = service;
            if (s != null) s.died(player);
        });
        ServerHooks.COPIED.register((from, to, alive) -> {
            ServerService s = service;
            if (s != null) s.copied(from, to, alive);
        });
    }

    /** The running service, or null when there is none. */
    public static @Nullable ServerService service() {return service;}

    private static void started(MinecraftServer server) {
        try {
            ServerService s = ServerService.start(server);
            // The field is published before permissions and the API are installed. If a later step
            // throws, the catch clears it again.
            service = s;
            Perms.install(s.perms);
            ServerApi.install(new Backend(s));
        } catch (RuntimeException e) {
            /*
             * A broken Slate Server must not take the world out
             * with it; the server keeps running without it.
             */
            service = null;
            Perms.install(null);
            SlateServer.LOGGER.error("[Slate Server] could not start for this world; the server runs without it", e);
        }
    }

    private static void stopping(MinecraftServer server) {
        ServerService s = service;
        if (s == null) return;
        // The API and permissions are taken down and the field cleared before s.stop(). A failing
        // save then cannot leave the old service reachable.
        ServerApi.install(null);
        Perms.install(null);
        service = null;
        ACTIONS.clear();
        try {
            s.stop();
        } catch (RuntimeException e) {
            SlateServer.LOGGER.error("[Slate Server] could not save cleanly as the server stopped", e);
        }
    }

    private static void tick(MinecraftServer server) {
        ServerService s = service;
        if (s == null) return;
        // Clearing every 20 ticks, about one second at the normal 20 ticks per second, turns
        // ACTIONS_PER_SECOND into a per-window budget.
        if (++ticks % 20 == 0) ACTIONS.clear();
        // This runs outside guarded(), so if it throws, s.tick() does not run for that tick.
        s.admin.tickEnded();
        guarded("a tick", s::tick);
    }

    private static void guarded(String what, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException e) {
            SlateServer.LOGGER.error("[Slate Server] {} failed", what, e);
        }
    }

    /**
     * A client operation arrived: rate limited, run through the
     * service, pending changes flushed, then answered by request id.
     */
    public static void onAction(class_3222 player, ServerNet.Action action) {
        ServerService s = service;
        if (s == null) {
            ServerNet.send(player, ServerNet.Result.fail(action.request(), "disabled"));
            return;
        }
        // addTo returns the count from before this action. That allows actions numbered 0 through
        // 39 in a window and refuses the 41st and later ones.
        if (ACTIONS.addTo(player.method_5667(), 1) >= ACTIONS_PER_SECOND) {
            ServerNet.send(player, ServerNet.Result.fail(action.request(), "too_fast"));
            return;
        }
        OpResult result = s.ops.run(Actor.of(player), action.op(), action.args());
        // Pending changes are flushed before the answer is sent. A failed flush is only logged,
        // and the client still gets its answer.
        guarded("telling a client what changed", s.sync::flush);
        s.ops.answer(player, action, result);
    }

    /**
     * Runs {@code body} with {@code other} as the current service,
     * then puts the previous one back.
     */
    static void standIn(ServerService other, Runnable body) {
        // The previous service is restored in finally, even if body throws.
        ServerService own = service;
        service = other;
        try {
            body.run();
        } finally {
            service = own;
        }
    }
}
