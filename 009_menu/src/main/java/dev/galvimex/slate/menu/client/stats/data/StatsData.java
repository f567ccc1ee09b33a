package dev.galvimex.slate.menu.client.stats.data;

import dev.galvimex.slate.core.stats.StatsLink;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3445;
import net.minecraft.class_3448;
import net.minecraft.class_3469;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * A player's statistics, read as data.
 *
 * <p>One flat map of every stat that has a value, rather than the vanilla
 * one-object-per-type tree: keys are {@code "minecraft:mined|minecraft:iron_ore"}
 * and the type prefix <em>is</em> deliberately what identifies a stat — the same
 * id can be a block under one type and an item under another.
 *
 * <p>A stat with no value is simply absent rather than {@code 0}, so "never
 * tried" and "tried, never did" read the same — both as "nothing to show".
 */
public final class StatsData {

    /** Someone with nothing. */
    public static final StatsData EMPTY = new StatsData(null, "", Map.of(), Map.of(), 0);

    /** {@code null} when the player is not known, as for {@link #EMPTY}. */
    @Nullable
    private final UUID player;
    /**
     * Never null; a null name becomes the empty string.
     */
    private final String name;
    /** {@code type|id -> value}. */
    private final Map<String, Long> stats;
    private final Map<String, Long> extras;
    /**
     * Epoch milliseconds when the numbers were taken; 0 for EMPTY.
     */
    private final long atMs;

    /** {@link StatsData} is immutable but queried in bulk; never rebuild a type's map. */
    private final Map<String, Map<class_2960, Long>> byType = new HashMap<>();

    /**
     * Maps are stored as given, not copied; callers pass immutable copies.
     */
    public StatsData(@Nullable UUID player, String name,
                     Map<String, Long> stats, Map<String, Long> extras, long atMs) {
        this.player = player;
        this.name = name == null ? "" : name;
        this.stats = stats;
        this.extras = extras;
        this.atMs = atMs;
    }

    /** Read the local player's statistics out of their counter. */
    public static StatsData of(class_3469 counter, @Nullable UUID player, String name,
                               Map<String, Long> extras) {
        // Sized for a typical counter to avoid rehashing during the walk.
        Map<String, Long> out = new HashMap<>(512);
        for (class_3448<?> type : class_7923.field_41193) {
            class_2960 typeId = class_7923.field_41193.method_10221(type);
            if (typeId == null) continue;
            collect(type, counter, typeId.toString(), out);
        }
        return new StatsData(player, name, out, Map.copyOf(extras), System.currentTimeMillis());
    }

    private static <T> void collect(class_3448<T> type, class_3469 counter,
                                    String typeId, Map<String, Long> out) {
        class_2378<T> registry = type.method_14959();
        // The stats the type has already created are walked first.
        try {
            // Zero counts are skipped inside put, so only stats with a value enter the map.
            for (class_3445<T> stat : type) if (stat != null) put(registry, stat.method_14951(), counter.method_15025(stat), typeId, out);
            return;
        } catch (ConcurrentModificationException ignored) {
            // The stat map changed while being walked; go through the registry
            // instead.
        }
        // Only values the type already holds are read, so the fallback creates no new stats.
        for (T value : registry) {
            if (type.method_14958(value)) {
                put(registry, value, counter.method_15025(type.method_14956(value)), typeId, out);
            }
        }
    }

    private static <T> void put(class_2378<T> registry, T value, int n, String typeId, Map<String, Long> out) {
        // Drops zeros so absent and zero read the same.
        if (n == 0) return;
        class_2960 id = registry.method_10221(value);
        if (id != null) out.put(typeId + "|" + id, (long) n);
    }

    /** Build from a link-plugin snapshot. */
    public static StatsData of(StatsLink.Snapshot snapshot) {
        return new StatsData(snapshot.player(), snapshot.name(),
                Map.copyOf(snapshot.stats()), Map.copyOf(snapshot.extras()), snapshot.atMs());
    }

    /** The same numbers, with the social extras filled in. */
    public StatsData withExtras(Map<String, Long> newExtras) {
        // Stats are shared with this instance, and byType is rebuilt lazily in the copy.
        return new StatsData(player, name, stats, Map.copyOf(newExtras), atMs);
    }

    // ---- access ----------------------------------------------------

    /** {@code null} when the player is not known. */
    @Nullable
    public UUID player() {
        return player;
    }

    public String name() {
        return name;
    }

    public long atMs() {
        return atMs;
    }

    public boolean isEmpty() {
        // Looks only at stats; extras alone still count as empty.
        return stats.isEmpty();
    }

    public Map<String, Long> all() {
        return stats;
    }

    public Map<String, Long> extras() {
        return extras;
    }

    /** {@code 0} for a stat never tried, same as for one tried and not done. */
    public long get(String key) {
        Long v = stats.get(key);
        return v == null ? 0 : v;
    }

    /** {@link #get} of {@code minecraft:custom}. */
    public long custom(String path) {
        return get(StatKeys.custom(path));
    }

    public boolean hasExtra(String name) {
        return extras.containsKey(name);
    }

    /** {@code 0} when the extra was not reported. */
    public long extra(String name) {
        Long v = extras.get(name);
        return v == null ? 0 : v;
    }

    /** Every stat of one type that has a value: {@code id -> value}. */
    public Map<class_2960, Long> type(String typeId) {
        // Cached per type; a plain HashMap, so concurrent callers may build the same entry twice
        // or race on it.
        return byType.computeIfAbsent(typeId, t -> {
            Map<class_2960, Long> m = new LinkedHashMap<>();
            String prefix = t + "|";
            for (Map.Entry<String, Long> e : stats.entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                // Entries whose id part does not parse are left out of the type map and its total.
                class_2960 id = class_2960.method_12829(e.getKey().substring(prefix.length()));
                if (id != null && e.getValue() != 0) m.put(id, e.getValue());
            }
            return m;
        });
    }

    /** Sum across one type — "times this player has mined a block", which has no single id. */
    public long total(String typeId) {
        long sum = 0;
        // Sums without overflow checks.
        for (long v : type(typeId).values()) sum += v;
        return sum;
    }

    /** True when {@code other} holds the same numbers, name and player. */
    public boolean sameNumbers(StatsData other) {
        // atMs is left out, so two reads taken at different times still match.
        return other != null
                && stats.equals(other.stats)
                && extras.equals(other.extras)
                && name.equals(other.name)
                && Objects.equals(player, other.player);
    }
}
