package dev.galvimex.slate.server.client.stats;

import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Server-backed stats for slate_server, offered to slate_core through {@link StatsLink}.
 *
 * <p>Every read is gate-checked against the server's live policy. Your own stats need the
 * {@code stats} feature; other players' stats and the player search also need
 * {@link Nodes#STATS_OTHERS}; the rankings board needs the {@code rankings} feature and
 * {@link Nodes#RANKINGS_USE}.
 */
public final class ServerStats implements StatsLink.Provider {
    /** Registers with slate_core's StatsLink once; later calls do nothing. */
    public static synchronized void init() {
        // Guarded by the class lock, so two racing callers still register only one provider.
        if (initialised) return;
        initialised = true;
        StatsLink.provide(new ServerStats());
    }

    private static boolean initialised;

    private ServerStats() {}

    /** Whether other players' stats are reachable from this server right now. */
    private static boolean others() {
        return ServerState.feature("stats") && ServerState.may(Nodes.STATS_OTHERS);
    }

    private static boolean rankings() {
        return ServerState.feature("rankings") && ServerState.may(Nodes.RANKINGS_USE);
    }

    @Override
    public boolean available() {
        // Reachable when at least one read path is open; own stats alone, without others or
        // rankings, does not make the link available.
        return ServerState.available() && !ServerState.newerServer()
                && (others() || rankings());
    }

    @Override
    public void players(Consumer<List<StatsLink.PlayerRef>> callback) {
        if (!available() || !others()) {
            // Answer with nothing, synchronously, so the caller renders an empty state.
            callback.accept(List.of());
            return;
        }
        // A failed or refused lookup comes back as an empty list rather than no answer, so the
        // callback always fires once.
        ServerActions.players(found -> callback.accept(found.orElse(List.of())));
    }

    @Override
    public void stats(UUID player, Consumer<Optional<StatsLink.Snapshot>> callback) {
        // Own numbers live on "stats" alone; anyone else's also need the others gate.
        if (!available() || !ServerState.feature("stats")
                || (!player.equals(ServerState.selfId()) && !others())) {
            // Refused calls answer synchronously with empty, so the caller never waits on a
            // request that was not sent.
            callback.accept(Optional.empty());
            return;
        }
        // Refusals are ignored.
        ServerActions.stats(player, callback, refused -> {});
    }

    @Override
    public void board(String key, int offset, int count, Consumer<StatsLink.Board> callback) {
        // The same empty board serves both as the refusal answer and as the fallback when the
        // server returns nothing.
        StatsLink.Board none = new StatsLink.Board(key, List.of(), 0, null);
        if (!available() || !rankings()) {
            // An empty board: the page reads it as nothing ranked.
            callback.accept(none);
            return;
        }
        // Offset is floored at 0 and count clamped to 1..100; a request for 500 rows at offset -3
        // is sent as 100 rows from 0.
        ServerActions.board(key, Math.max(0, offset), Math.max(1, Math.min(100, count)),
                board -> callback.accept(board.orElse(none)));
    }
}
