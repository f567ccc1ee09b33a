package dev.galvimex.slate.menu.client.stats.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * The figures a stats screen shows, derived from a player's
 * {@link StatsData}.
 *
 * <p>Where a figure is not known it is negative or null, and the screen
 * reads that as "nothing to show" rather than as zero.
 */
public final class Summary {

    /** The entry with the largest value of some kind. */
    public record Top(class_2960 id, long value) {
    }

    /** How far one way of travelling was gone, in centimetres. */
    public record Way(class_2960 id, long cm) {
    }

    /** Bosses, as the {@code #c:bosses} tag files them. */
    private static final class_6862<class_1299<?>> BOSSES =
            class_6862.method_40092(class_7924.field_41266, class_2960.method_60655("c", "bosses"));

    /** The accounting this was read from, for what is not given a name of its own. */
    public final StatsData data;
    /** Ticks played. */
    public final long played;
    /** Ticks away, capped at the time played; negative when not known. */
    public final long away;
    /** Ticks since the last death. */
    public final long sinceDeath;
    /** Ticks since the last rest. */
    public final long sinceRest;
    /** How many sessions the player has had; negative when not known. */
    public final long sessions;

    /** When this player was first seen, in epoch milliseconds. */
    public final long firstSeenMs;
    /** When this player was last seen, in epoch milliseconds. */
    public final long lastSeenMs;

    public final long deaths;
    public final long damageTaken;
    public final long damageDealt;
    public final long damageBlocked;
    public final long damageAbsorbed;
    public final long damageResisted;
    @Nullable
    public final Top killer;

    public final long mobKills;
    public final long playerKills;
    /** Kills of monsters and bosses only. */
    public final long hostileKills;
    @Nullable
    public final Top prey;

    /** Every way of travelling, longest first. */
    public final List<Way> ways;
    /** Every centimetre of them added. */
    public final long distance;
    public final long jumps;

    public final long mined;
    public final long placed;
    public final long crafted;
    public final long used;
    public final long broken;
    public final long pickedUp;
    public final long dropped;
    @Nullable
    public final Top mostMined;
    @Nullable
    public final Top mostPlaced;
    @Nullable
    public final Top mostCrafted;
    @Nullable
    public final Top mostUsed;
    @Nullable
    public final Top mostBroken;
    @Nullable
    public final Top mostPickedUp;

    public final long bred;
    public final long fish;
    public final long trades;
    public final long raidsWon;
    public final long enchanted;
    public final long slept;

    public Summary(StatsData stats) {
        this.data = stats;

        this.played = stats.custom("play_time");
        this.sinceDeath = stats.custom("time_since_death");
        this.sinceRest = stats.custom("time_since_rest");
        // Clamped into 0..played: an away value of 9000 with 6000 played gives 6000, and -5 gives
        // 0.
        this.away = stats.hasExtra("afk_ticks")
                ? Math.min(this.played, Math.max(0, stats.extra("afk_ticks"))) : -1;
        this.sessions = stats.hasExtra("sessions")
                ? stats.extra("sessions") : -1;

        // These use extra() without a presence check, so their value when absent comes from
        // StatsData.
        this.firstSeenMs = stats.extra("first_seen_ms");
        this.lastSeenMs = stats.extra("last_seen_ms");

        this.deaths = stats.custom("deaths");
        this.damageTaken = stats.custom("damage_taken");
        this.damageDealt = stats.custom("damage_dealt");
        this.damageBlocked = stats.custom("damage_blocked_by_shield");
        this.damageAbsorbed = stats.custom("damage_absorbed");
        this.damageResisted = stats.custom("damage_resisted");
        this.killer = top(stats.type("minecraft:killed_by"));

        this.mobKills = stats.custom("mob_kills");
        this.playerKills = stats.custom("player_kills");
        long hostile = 0;
        // Sums only monster and boss kills from the per-entity kill counts; mobKills is the game's
        // own total.
        for (var entry : stats.type("minecraft:killed").entrySet()) {
            if (hostile(entry.getKey())) {
                hostile += entry.getValue();
            }
        }
        this.hostileKills = hostile;
        this.prey = top(stats.type("minecraft:killed"));

        List<Way> ways = new ArrayList<>();
        long distance = 0;
        // The sum covers every distance statistic, registered or not, so distance matches the sum
        // of ways.
        for (class_2960 id : distanceStats(stats)) {
            long cm = stats.get(StatKeys.custom(id));
            ways.add(new Way(id, cm));
            distance += cm;
        }
        // Ties on distance fall back to id text, so the order is stable between builds.
        ways.sort(Comparator.comparingLong(Way::cm).reversed()
                .thenComparing(w -> w.id().toString()));
        this.ways = List.copyOf(ways);
        this.distance = distance;
        this.jumps = stats.custom("jump");

        this.mined = stats.total("minecraft:mined");
        this.mostMined = top(stats.type("minecraft:mined"));
        // Uses of block items count as placed blocks; every other use counts as used,
        // so `placed` and `used` do not overlap.
        long placedCount = 0;
        long usedCount = 0;
        Top topBlock = null;
        Top topUse = null;
        for (var entry : stats.type("minecraft:used").entrySet()) {
            class_1792 item = class_7923.field_41178.method_17966(entry.getKey()).orElse(null);
            if (blockOf(item) != null) {
                placedCount += entry.getValue();
                // A strict greater-than keeps the first entry met among ties, following the map's
                // iteration order; top() settles ties by comparing ids instead.
                if (topBlock == null || entry.getValue() > topBlock.value()) {
                    topBlock = new Top(entry.getKey(), entry.getValue());
                }
            } else {
                usedCount += entry.getValue();
                if (topUse == null || entry.getValue() > topUse.value()) {
                    topUse = new Top(entry.getKey(), entry.getValue());
                }
            }
        }
        this.placed = placedCount;
        this.used = usedCount;
        this.mostPlaced = topBlock;
        this.mostUsed = topUse;
        this.crafted = stats.total("minecraft:crafted");
        this.mostCrafted = top(stats.type("minecraft:crafted"));
        this.broken = stats.total("minecraft:broken");
        this.mostBroken = top(stats.type("minecraft:broken"));
        this.pickedUp = stats.total("minecraft:picked_up");
        this.mostPickedUp = top(stats.type("minecraft:picked_up"));
        this.dropped = stats.total("minecraft:dropped");

        this.bred = stats.custom("animals_bred");
        this.fish = stats.custom("fish_caught");
        this.trades = stats.custom("traded_with_villager");
        this.raidsWon = stats.custom("raid_win");
        this.enchanted = stats.custom("enchant_item");
        this.slept = stats.custom("sleep_in_bed");
    }

    /** The time played minus the time away, or all of it when the time away is not known. */
    public long active() {
        return this.away < 0 ? this.played : Math.max(0, this.played - this.away);
    }

    /** Kills per death, times a hundred; negative when there are no deaths. */
    public long killsPerDeath() {
        // Rounded per hundred: 7 kills over 2 deaths gives 350.
        return this.deaths <= 0 ? -1 : Math.round((this.mobKills + this.playerKills) * 100.0 / this.deaths);
    }

    /** The most-travelled way, but only once there is anything to have travelled. */
    @Nullable
    public Way longestWay() {
        // Null when every way is zero, so an empty distance is not named as the longest.
        return this.ways.isEmpty() || this.ways.get(0).cm() <= 0 ? null : this.ways.get(0);
    }

    /** The largest positive value, preferring the first id in order among ties. */
    @Nullable
    private static Top top(Map<class_2960, Long> values) {
        Top best = null;
        for (var entry : values.entrySet()) {
            // Zero and negative values never win, so a kind with only zeros gives null.
            if (entry.getValue() <= 0) {
                continue;
            }
            if (best == null || entry.getValue() > best.value()
                    || (entry.getValue() == best.value() && entry.getKey().method_12833(best.id()) < 0)) {
                best = new Top(entry.getKey(), entry.getValue());
            }
        }
        return best;
    }

    /** Whether {@code entityId} is a monster or a boss. */
    public static boolean hostile(class_2960 entityId) {
        class_1299<?> type = class_7923.field_41177.method_17966(entityId).orElse(null);
        if (type == null) {
            return false;
        }
        // Entities of this category count as hostile without the tag lookup.
        if (type.method_5891() == class_1311.field_6302) {
            return true;
        }
        // If the tag check throws, the entity counts as not hostile.
        try {
            // Bosses count as hostile too.
            return type.method_20210(BOSSES);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The block a block item places, or {@code null} when the item is no
     * block item, shares no translation key with its block, or carries
     * the checked component by default.
     */
    @Nullable
    public static class_2248 blockOf(@Nullable class_1792 item) {
        if (!(item instanceof class_1747 blockItem)) {
            return null;
        }
        class_2248 block = blockItem.method_7711();
        // An item whose translation key differs from its block's is counted as used, not placed.
        if (block == null || !item.method_7876().equals(block.method_9539())) {
            return null;
        }
        // Items that carry this component by default are counted as used, not placed.
        return item.method_57347().method_57832(class_9334.field_50075) ? null : block;
    }

    /**
     * The distance statistics there are to count: every registered custom
     * statistic of the distance kind, and every unregistered one in the
     * data whose path ends in {@code _one_cm}.
     */
    public static Set<class_2960> distanceStats(StatsData stats) {
        Set<class_2960> out = new LinkedHashSet<>();
        for (class_2960 id : class_7923.field_41183) {
            if (StatKind.ofCustom(id) == StatKind.DISTANCE) {
                out.add(id);
            }
        }
        for (class_2960 id : stats.type("minecraft:custom").keySet()) {
            // Registered ids were already checked by kind above; only unregistered ones go by the
            // _one_cm suffix.
            if (!class_7923.field_41183.method_10250(id) && id.method_12832().endsWith("_one_cm")) {
                out.add(id);
            }
        }
        return out;
    }
}
