package dev.galvimex.slate.core.stats;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Seam between Slate and whatever supplies player statistics. Slate speaks only the
 * {@link Provider} interface; when no provider is registered or available, the stats
 * surfaces have nothing to show.
 *
 * <p>Providers are registered in {@link #PROVIDERS}, a process-wide registry. Consumers
 * never touch the registry directly; they go through {@link #provider()}.
 *
 * <p>It is plain data in, callbacks out.
 */
public final class StatsLink {
    /**
     * These name entries in Snapshot.extras, not stats keys; extra() returns 0 for any that are
     * absent.
     */
    public static final String EXTRA_SESSIONS = "sessions";
    public static final String EXTRA_FIRST_SEEN_MS = "first_seen_ms";
    public static final String EXTRA_LAST_SEEN_MS = "last_seen_ms";
    public static final String EXTRA_AFK_TICKS = "afk_ticks";

    /** Value meaning "all" rather than one specific value. */
    public static final String ALL = "*";

    /** Builds a stat key of the form {@code type|value}. */
    public static String key(String type, String value) {
        // The separator is not escaped, so a type containing "|" gives keys that can collide, e.g.
        // key("a|b","c") equals key("a","b|c").
        return type + "|" + value;
    }

    /** The key for the total over all values of {@code type}. */
    public static String total(String type) {
        // Uses the same "*" as ALL, so total("kills") gives "kills|*".
        return key(type, "*");
    }

    /** A roster row: uuid + name + whether the player is online. */
    public record PlayerRef(UUID id, String name, boolean online) {
    }

    /**
     * One player's numeric stats. {@code extras} is keyed by the {@code EXTRA_*} constants.
     * Missing keys read as zero.
     */
    public record Snapshot(UUID player, String name, Map<String, Long> stats, Map<String, Long> extras, long atMs) {
        public long stat(final String key) {
            // An absent stat reads as 0, so a missing key and a recorded zero look the same.
            return stats.getOrDefault(key, 0L);
        }

        public long extra(final String key) {
            return extras.getOrDefault(key, 0L);
        }
    }

    /** One leaderboard row. */
    public record Row(UUID player, String name, long value, int rank) {
    }

    /** A board page plus an optional own row ({@link #self}, may be null). */
    public record Board(String key, List<Row> rows, int total, @Nullable Row self) {
        @Nullable
        public Row self() {
            return self;
        }
    }

    /** The data source. */
    public interface Provider {
        /** Whether the backing source is wired up. */
        boolean available();

        /** The current player roster. */
        void players(Consumer<List<PlayerRef>> cb);

        /** Snapshot for one player, by uuid. */
        void stats(UUID player, Consumer<Optional<Snapshot>> cb);

        /** One page of the board for {@code key}. */
        void board(String key, int page, int viewer, Consumer<Board> cb);

        /** Whether {@link #board} ranks totals. */
        default boolean ranksTotals() {
            // Providers that rank totals must override this; the default says they do not.
            return false;
        }
    }

    /** Multi-registrant; the first available provider is used. */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    /**
     * One-shot handoff of a player to focus on: {@link #focus} stashes it,
     * {@link #takeFocus} reads and clears it.
     */
    @Nullable
    private static volatile UUID focus;

    public static void provide(final Provider provider) {
        // Nothing removes providers or rejects duplicates, so registering the same provider twice
        // just adds a second entry.
        PROVIDERS.add(provider);
    }

    /** The first registered provider that is actually available, if any. */
    public static Optional<Provider> provider() {
        // Registration order decides the choice: the earliest provider that reports available()
        // wins, and availability is checked again on every call, so the answer can change over
        // time.
        for (final Provider p : PROVIDERS) {
            if (p.available()) return Optional.of(p);
        }
        return Optional.empty();
    }

    public static void focus(@Nullable final UUID player) {
        focus = player;
    }

    @Nullable
    public static UUID takeFocus() {
        // Read and clear are two separate volatile operations, not one atomic swap, so a focus()
        // landing between them is lost.
        final UUID f = focus;
        focus = null;
        return f;
    }

    private StatsLink() {
    }
}
