/*
 * Answers player statistic, player list and leaderboard requests. A player's numbers come from the
 * live stats counter when the player is online, visible to the asker and the service is live;
 * otherwise from `statsFiles`. The four extra keys come from the session record or the world
 * store. Rankings are cached per key and per hidden-visibility variant. A cached ranking is reused
 * only while it is younger than `RANKING_MS` and its generation equals `statsFiles.generation() +
 * changes`. `left` writes a player's live numbers into `statsFiles`, and `tick` re-reads the files
 * every `statsRefreshMinutes`.
 */
package dev.galvimex.slate.server.service;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.mixin.server.StatsCounterAccessor;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.storage.WorldStore;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3445;
import net.minecraft.class_3448;
import net.minecraft.class_5218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class Statistics {
    static final int MAX_REFS = 2000;
    static final int BOARD_MAX = 100;
    private static final long RANKING_MS = 15000L;
    private static final int KEY_MAX = 200;
    private final ServerService service;

    /**
     * Holds parallel lists sorted by value, highest first, so index i+1 is the rank. `madeAt` and
     * `generation` decide whether the cache may be reused.
     */
    private static final class Ranking {
        final List<UUID> ids = new ArrayList<>();
        final List<Long> values = new ArrayList<>();
        long madeAt;
        int generation;
    }

    /**
     * Keys are "h|" or "v|" plus the stat key, so viewers who may see hidden stats get a separate
     * list.
     */
    private final Map<String, Ranking> rankings = new LinkedHashMap<>();
    /**
     * `Optional.empty()` records a key that failed to parse, so failures are also remembered.
     */
    private final Map<String, Optional<class_3445<?>>> parsed = new HashMap<>();
    /**
     * Added to the file generation, so bumping it invalidates every cached ranking even before
     * `rankings` is cleared.
     */
    private int changes;

    Statistics(ServerService service) {
        this.service = service;
    }

    void refresh() {
        if (service.live) service.statsFiles.refresh(service.server.method_27050(class_5218.field_24181), service.saver, service.now());
    }

    void tick() {
        if (!service.live) return;
        // With `statsRefreshMinutes` = 5, a refresh happens once 300000 ms have passed since the
        // last read.
        if (service.now() - service.statsFiles.readAt() >= service.rules().statsRefreshMinutes * 60000L) refresh();
    }

    void changed() {
        changes++;
        rankings.clear();
    }

    void left(class_3222 p) {
        service.statsFiles.put(p.method_5667(), live(p));
    }

    /**
     * Online visible sessions are listed first and flagged online. Stored players follow, most
     * recently seen first, skipping ids already listed and empty names. The `MAX_REFS` cap is
     * checked only in the second loop, so online entries are never dropped.
     */
    public OpResult players(Actor actor) {
        if (!service.rules().stats) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.STATS_OTHERS)) return OpResult.fail("no_permission");
        List<StatsLink.PlayerRef> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (Session s : service.online()) {
            if (!service.visible(actor, s)) continue;
            out.add(new StatsLink.PlayerRef(s.id, s.name, true));
            seen.add(s.id);
        }
        List<WorldStore.Known> away = new ArrayList<>(service.store.all());
        away.sort(Comparator.comparingLong((WorldStore.Known k) -> service.lastSeen(actor, k)).reversed());
        for (WorldStore.Known k : away) {
            if (out.size() >= MAX_REFS) break;
            if (seen.add(k.id) && !k.name.isEmpty()) out.add(new StatsLink.PlayerRef(k.id, k.name, false));
        }
        return OpResult.answer(out.toArray(new StatsLink.PlayerRef[0]));
    }

    /**
     * Asking for one's own stats skips the enabled, permission and hidden checks. When `target` is
     * null, `own` is false and the no_such_player reply follows.
     */
    public OpResult stats(Actor actor, @Nullable ServerService.Target target, String wanted) {
        boolean own = target != null && target.id().equals(actor.id());
        if (target == null) return OpResult.fail("no_such_player", Text.line(wanted, 40));
        if (!own) {
            if (!service.rules().stats) return OpResult.fail("disabled");
            if (!service.may(actor, Nodes.STATS_OTHERS)) return OpResult.fail("no_permission");
            if (target.record().statsHidden && !service.may(actor, Nodes.STATS_HIDDEN))
                return OpResult.fail("stats_hidden", Text.shown(target.record()));
        }
        Session on = target.session();
        // An online target the actor cannot see is treated like an offline one: numbers come from
        // files and last seen is `seenBefore`.
        boolean unseen = on != null && !service.visible(actor, on);
        Object2LongMap<String> numbers = numbers(target.id(), unseen);
        // Null only when there is no live counter, no stats file and no store entry for the id.
        if (numbers == null) return OpResult.fail("no_stats");
        Map<String, Long> stats = new HashMap<>(numbers.size() * 2);
        for (Object2LongMap.Entry<String> e : numbers.object2LongEntrySet()) stats.put(e.getKey(), e.getLongValue());
        PlayerRecord rec = target.record();
        Map<String, Long> extras = new LinkedHashMap<>();
        extras.put("afk_ticks", rec.afkTicks);
        extras.put("first_seen_ms", rec.firstSeen);
        extras.put("last_seen_ms", on == null ? rec.lastSeen : unseen ? on.seenBefore : service.now());
        extras.put("sessions", (long) rec.sessions);
        return OpResult.answer(new StatsLink.Snapshot(target.id(), target.name(), stats, extras, service.now()));
    }

    /**
     * `offset` is clamped to at least 0 and `count` to 1..`BOARD_MAX`. For 30 entries, offset -5
     * and count 500 give rows 0..29. Offset 40 gives from=40 and to=30, so the capacity is clamped
     * to 0 and no rows are added.
     */
    public OpResult board(Actor actor, @Nullable String rawKey, int offset, int count) {
        if (!service.rules().rankings) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.RANKINGS_USE)) return OpResult.fail("no_permission");
        String key = rawKey == null ? "" : rawKey.trim();
        if (key.isEmpty() || key.length() > KEY_MAX || !knownKey(key)) return OpResult.fail("invalid");
        boolean hidden = service.may(actor, Nodes.STATS_HIDDEN);
        Ranking ranking = ranking(key, hidden);
        int from = Math.max(0, offset);
        int to = Math.min(ranking.ids.size(), from + Math.max(1, Math.min(BOARD_MAX, count)));
        List<StatsLink.Row> rows = new ArrayList<>(Math.max(0, to - from));
        for (int i = from; i < to; i++) rows.add(new StatsLink.Row(ranking.ids.get(i), name(ranking.ids.get(i)), ranking.values.get(i), i + 1));
        StatsLink.Row self = null;
        // Console actors never get a self row.
        if (!actor.console()) {
            int at = ranking.ids.indexOf(actor.id());
            if (at >= 0) self = new StatsLink.Row(actor.id(), name(actor.id()), ranking.values.get(at), at + 1);
            else {
                // Not on the board: place the actor by counting entries with a higher value
                long mine = value(actor.id(), key);
                // Rankings hold only positive values, so a zero total gets no self row. Ties share
                // a rank because only strictly higher values are counted.
                if (mine > 0L) {
                    int above = 0;
                    for (long other : ranking.values) if (other > mine) above++;
                    self = new StatsLink.Row(actor.id(), name(actor.id()), mine, above + 1);
                }
            }
        }
        return OpResult.answer(new StatsLink.Board(key, rows, ranking.ids.size(), self));
    }

    private static boolean extra(String key) {
        return key.equals("afk_ticks") || key.equals("first_seen_ms") || key.equals("last_seen_ms") || key.equals("sessions");
    }

    /**
     * Accepts the four extra keys or "type|value" where both halves parse as identifiers. `bar >
     * 0` rejects a leading bar. Registry presence is not checked here; `stat` yields null later
     * and the value becomes 0.
     */
    private static boolean knownKey(String key) {
        if (extra(key)) return true;
        int bar = key.indexOf('|');
        return bar > 0 && class_2960.method_12829(key.substring(0, bar)) != null
                && class_2960.method_12829(key.substring(bar + 1)) != null;
    }

    long value(UUID id, String key) {
        return value(id, key, false);
    }

    /**
     * `unseen` makes last_seen report `seenBefore` and forces file-based stat numbers. A player
     * with no session and no store entry gets 0 for extra keys.
     */
    long value(UUID id, String key, boolean unseen) {
        Session session = service.session(id);
        if (extra(key)) {
            long afk, first, last, sessions;
            if (session != null) {
                afk = session.record.afkTicks;
                first = session.record.firstSeen;
                last = unseen ? session.seenBefore : service.now();
                sessions = session.record.sessions;
            } else {
                WorldStore.Known k = service.store.known(id);
                if (k == null) return 0L;
                afk = k.afkTicks;
                first = k.firstSeen;
                last = k.lastSeen;
                sessions = k.sessions;
            }
            return switch (key) {
                case "afk_ticks" -> afk;
                case "first_seen_ms" -> first;
                case "last_seen_ms" -> last;
                default -> sessions;
            };
        }
        if (session != null && !unseen && session.player != null && service.live) {
            class_3445<?> stat = stat(key);
            return stat == null ? 0L : session.player.method_14248().method_15025(stat);
        }
        Object2LongMap<String> numbers = service.statsFiles.of(id);
        // A key absent from the file map yields the map's default return value.
        return numbers == null ? 0L : numbers.getLong(key);
    }

    private @Nullable Object2LongMap<String> numbers(UUID id, boolean unseen) {
        Session session = service.session(id);
        if (session != null && !unseen && session.player != null && service.live) return live(session.player);
        Object2LongMap<String> read = service.statsFiles.of(id);
        if (read != null) return read;
        // A stored player without a stats file gets an empty map, so `stats` answers with no
        // numbers instead of no_stats.
        return service.store.known(id) != null ? new Object2LongOpenHashMap<>() : null;
    }

    /**
     * Reads the counter's raw map through the mixin accessor and skips zero counts. Each stat is
     * turned into a "type|value" key and passed through `statsFiles.key` so it matches file keys.
     */
    Object2LongMap<String> live(class_3222 player) {
        Object2IntMap<class_3445<?>> counted = ((StatsCounterAccessor) player.method_14248()).slateServer$stats();
        Object2LongOpenHashMap<String> out = new Object2LongOpenHashMap<>(counted.size() * 2);
        for (Object2IntMap.Entry<class_3445<?>> e : counted.object2IntEntrySet()) {
            if (e.getIntValue() == 0) continue;
            String key = key(e.getKey());
            if (key != null) out.put(service.statsFiles.key(key), e.getIntValue());
        }
        return out;
    }

    /**
     * Null when either registry lookup gives no identifier; `live` then skips the entry.
     */
    private static <T> @Nullable String key(class_3445<T> stat) {
        class_2960 type = class_7923.field_41193.method_10221(stat.method_14949());
        class_2960 value = stat.method_14949().method_14959().method_10221(stat.method_14951());
        return type == null || value == null ? null : StatsLink.key(type.toString(), value.toString());
    }

    private @Nullable class_3445<?> stat(String key) {
        Optional<class_3445<?>> known = parsed.get(key);
        // A null result from `get` means the key was never parsed, because stored values are
        // always Optionals. The memo is emptied once it grows past 2048 keys.
        if (known == null) {
            if (parsed.size() > 2048) parsed.clear();
            known = Optional.ofNullable(parse(key));
            parsed.put(key, known);
        }
        return known.orElse(null);
    }

    /**
     * Splits at the first bar as `knownKey` does, then resolves the stat type and builds the stat
     * from the value id.
     */
    private static @Nullable class_3445<?> parse(String key) {
        int bar = key.indexOf('|');
        if (bar <= 0) return null;
        class_2960 typeId = class_2960.method_12829(key.substring(0, bar));
        class_2960 valueId = class_2960.method_12829(key.substring(bar + 1));
        if (typeId == null || valueId == null) return null;
        class_3448<?> type = (class_3448<?>) class_7923.field_41193.method_10223(typeId);
        return type == null ? null : of(type, valueId);
    }

    private static <T> @Nullable class_3445<T> of(class_3448<T> type, class_2960 valueId) {
        class_2378<T> registry = type.method_14959();
        // Presence is checked before `method_10223`, so an absent id returns null.
        if (!registry.method_10250(valueId)) return null;
        T value = registry.method_10223(valueId);
        return value == null ? null : type.method_14956(value);
    }

    private Ranking ranking(String key, boolean withHidden) {
        String cacheKey = (withHidden ? "h|" : "v|") + key;
        long now = service.now();
        Ranking found = rankings.get(cacheKey);
        if (found != null && now - found.madeAt < RANKING_MS && now >= found.madeAt
                && found.generation == service.statsFiles.generation() + changes) return found;
        Set<UUID> candidates = new HashSet<>(service.statsFiles.players());
        candidates.addAll(service.sessions.keySet());
        // Extra keys exist for every stored player, so the whole store joins the candidates; stat
        // keys only need file holders and current sessions.
        if (extra(key)) for (WorldStore.Known known : service.store.all()) candidates.add(known.id);
        List<Map.Entry<UUID, Long>> rows = new ArrayList<>(candidates.size());
        for (UUID id : candidates) {
            Session session = service.session(id);
            if (!withHidden) {
                WorldStore.Known k = session == null ? service.store.known(id) : null;
                if (session != null ? session.record.statsHidden : k != null && k.statsHidden) continue;
            }
            // Vanished sessions are valued as unseen, so their stat numbers come from files rather
            // than the live counter.
            long v = value(id, key, session != null && session.record.vanished);
            if (v > 0L) rows.add(Map.entry(id, v));
        }
        // Ties on value are ordered by UUID, so equal values keep the same order between rebuilds.
        rows.sort((a, b) -> {
            int byValue = Long.compare(b.getValue(), a.getValue());
            return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
        });
        found = new Ranking();
        for (Map.Entry<UUID, Long> entry : rows) {
            found.ids.add(entry.getKey());
            found.values.add(entry.getValue());
        }
        found.madeAt = now;
        found.generation = service.statsFiles.generation() + changes;
        // The cache is fully cleared once it holds 64 rankings.
        if (rankings.size() >= 64) rankings.clear();
        rankings.put(cacheKey, found);
        return found;
    }

    /**
     * Tries the session's shown name, then the stored plain nick, then the server's profile
     * lookup. As a last resort it returns the first 8 characters of the UUID string, e.g.
     * "123e4567".
     */
    private String name(UUID id) {
        Session session = service.session(id);
        if (session != null) return Text.shown(session.record);
        WorldStore.Known k = service.store.known(id);
        if (k != null && !k.name.isEmpty()) return Text.plainNick(k.shownName());
        if (service.live && service.server.method_3793() != null) {
            Optional<GameProfile> profile = service.server.method_3793().method_14512(id);
            if (profile.isPresent()) return profile.get().getName();
        }
        return id.toString().substring(0, 8);
    }
}
