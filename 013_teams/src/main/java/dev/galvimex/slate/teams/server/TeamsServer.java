package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsServerConfig;
import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.net.TeamsNet;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the Slate Teams server side. It hangs off the engine's lifecycle events and the
 * player join, leave and tick events.
 */
public final class TeamsServer {

    /** Actions one player may send per second. */
    private static final int ACTIONS_PER_SECOND = 40;

    private static boolean initialised;
    private static @Nullable volatile TeamService service;

    private static final Object2IntOpenHashMap<UUID> ACTIONS = new Object2IntOpenHashMap<>();
    private static int ticks;

    private TeamsServer() {}

    /** Call from the loader entrypoint; later calls do nothing. */
    public static synchronized void init() {
        // The guard and the synchronized modifier together make sure the handlers are registered
        // only once, so repeated calls never double every event.
        if (initialised) {
            return;
        }
        initialised = true;

        SlateEvents.SERVER_STARTED.register((Consumer<MinecraftServer>) TeamsServer::started);
        SlateEvents.SERVER_STOPPING.register((Consumer<MinecraftServer>) TeamsServer::stopping);
        SlateEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) TeamsServer::tick);
        SlateEvents.PLAYER_JOINED.register((Consumer<class_3222>) TeamsServer::joined);
        SlateEvents.PLAYER_LEFT.register((Consumer<class_3222>) TeamsServer::left);
    }

    /** The active teams of this world, or null when none is running. */
    public static @Nullable TeamService service() {
        return service;
    }

    private static void started(MinecraftServer server) {
        TeamsServerConfig.reload();
        // A failure starting the teams must not crash the whole server, so the
        // teams stay off and the rest of Slate keeps running.
        try {
            TeamService s = TeamService.start(server);
            // The field is set before the API is installed, so anything the API calls already
            // finds the service.
            service = s;
            TeamsApi.install(new Backend(s));
        } catch (RuntimeException e) {
            // The field is cleared so a failed start leaves no service.
            service = null;
            SlateTeams.LOGGER.error("[Slate Teams] the teams of this world could not be started; the server runs without them", e);
        }
    }

    private static void stopping(MinecraftServer server) {
        TeamService s = service;
        if (s == null) {
            return;
        }
        // Clear the API and the field before stopping, so nothing reaches a service that is
        // about to stop and a failing stop cannot leave a stale instance behind.
        TeamsApi.install(null);
        service = null;
        // Counts from this world must not carry into the next server start in the same process.
        ACTIONS.clear();
        try {
            s.stop();
        } catch (RuntimeException e) {
            SlateTeams.LOGGER.error("[Slate Teams] the teams could not be saved cleanly as the server stopped", e);
        }
    }

    private static void tick(MinecraftServer server) {
        TeamService s = service;
        if (s == null) {
            return;
        }
        // Reset the per-player action counts once a second.
        if (++ticks % 20 == 0) {
            ACTIONS.clear();
        }
        s.tick();
    }

    private static void joined(class_3222 player) {
        TeamService s = service;
        if (s != null) {
            s.joined(player);
        }
    }

    private static void left(class_3222 player) {
        TeamService s = service;
        if (s != null) {
            s.left(player);
        }
        // The count is dropped even while no service runs, so a player who leaves does not keep an
        // entry in the map.
        ACTIONS.removeInt(player.method_5667());
    }

    /** One teams action from a client, rate limited and answered. */
    public static void onAction(class_3222 player, TeamsNet.Action action) {
        TeamService s = service;
        if (s == null) {
            // With no service running, every action is refused as "disabled" and counts toward no
            // limit.
            TeamsNet.send(player, TeamsNet.Result.fail(action.request(), "disabled"));
            return;
        }
        // addTo returns the count before this action, so the 40th action in a window (prior count
        // 39) still runs and the 41st is refused. Refused actions still raise the count until the
        // next reset.
        if (ACTIONS.addTo(player.method_5667(), 1) >= ACTIONS_PER_SECOND) {
            TeamsNet.send(player, TeamsNet.Result.fail(action.request(), "too_fast"));
            return;
        }

        OpResult result = s.run(Actor.of(player), action.op(), action.args());
        // Flush the sync before answering.
        s.sync.flush();
        TeamsNet.send(player, result.payload(action.request()));
    }

    /**
     * Run {@code body} with {@code other} as the active service, restoring the previous one
     * afterwards.
     */
    static void standIn(TeamService other, Runnable body) {
        TeamService own = service;
        service = other;
        try {
            body.run();
        } finally {
            service = own;
        }
    }

    /** Reload the teams server config in place. */
    static void reload() {
        TeamsServerConfig.reload();
        TeamService s = service;
        if (s != null) {
            s.reloaded();
        }
    }
}
