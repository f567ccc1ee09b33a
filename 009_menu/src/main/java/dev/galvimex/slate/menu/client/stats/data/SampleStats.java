package dev.galvimex.slate.menu.client.stats.data;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.stats.StatsLink;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * Fabricated data so the menu can be built and reviewed without a server
 * connection. Nothing here reads a real profile: everything comes from tables
 * that <em>look</em> like plausible totals for a survival world that has been
 * running for a while.
 *
 * <p>Two switches:
 *
 * <ul>
 *   <li>{@link #on()} — {@code -Dslate.stats.sample}, or the dev harness's
 *       {@code sampleData}.</li>
 *   <li>{@link #providerOn()} — {@code -Dslate.stats.sampleProvider}, or the
 *       dev harness's {@code sampleData} while no world is loaded. Decides
 *       whether the sample {@link StatsLink} provider reports itself
 *       available.</li>
 * </ul>
 */
public final class SampleStats {

    /**
     * A minute is 60_000 ms, so HOUR and DAY are milliseconds and are only used against
     * System.currentTimeMillis().
     */
    private static final long HOUR = 60L * 60_000L;
    private static final long DAY = 24L * HOUR;

    /**
     * Guarded by the class monitor through the synchronized register(), so StatsLink.provide runs
     * at most once per class load.
     */
    private static boolean registered;

    /** The menu-side flag: sample pages in the menu, and nothing beyond it. */
    public static boolean on() {
        return DevHarness.sampleData() || Boolean.getBoolean("slate.stats.sample");
    }

    /**
     * Whether the sample {@link StatsLink} provider is available: always with
     * the {@code -D} flag, otherwise only with the dev harness's sample data
     * while no client world is loaded.
     */
    public static boolean providerOn() {
        if (Boolean.getBoolean("slate.stats.sampleProvider")) return true;   // the escape hatch
        // Never true while a client world is loaded, so harness sample data cannot stand in for a
        // live world's provider.
        return DevHarness.sampleData() && class_310.method_1551().field_1687 == null;
    }

    /** Plug the sample provider into {@link StatsLink}, once. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        StatsLink.provide(new Provider());
    }

    // -- the roster ---------------------------------------------------------

    /**
     * Id from a name, so the same name keeps the same uuid and the roster reads
     * the same on every opening.
     */
    public static UUID id(String name) {
        // Same name always gives the same type-3 uuid, so the roster and every seeded wobble stay
        // stable between openings.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** You, at full size. */
    public static StatsData self() {
        return of(StatsFeed.localId(), class_310.method_1551().method_1548().method_1676(), 1.0);
    }

    /**
     * Generate a plausible profile for {@code name}, seeded by the player's id so
     * it is stable.
     *
     * @param scale  how much of "a long-lived character" this has; 1.0 is you,
     *               small numbers are a newer account
     */
    public static StatsData of(UUID player, String name, double scale) {
        Map<String, Long> stats = new HashMap<>();
        // Only the low 64 bits seed the wobble; two ids that share them would wobble identically.
        long who = player.getLeastSignificantBits();

        for (var e : BASE.entrySet()) {
            String key = e.getKey();
            boolean since = key.endsWith("time_since_death") || key.endsWith("time_since_rest");
            // Scale everything except the "time since" ones, which are about the
            // character's present rather than its past. Everyone but you gets a
            // per-entry wobble so two players do not scale in lockstep and look
            // synthesised.
            double wobble = scale == 1.0 ? 1.0
                    : 0.7 + (((key.hashCode() ^ who) & 0x3FF) / 1023.0) * 0.6;   // 0.7..1.3
            // With scale 1.0 the wobble is 1.0, so self() reproduces BASE exactly; e.g. deaths 23
            // at scale 0.5 with wobble 1.1 rounds to 13.
            long value = Math.round(e.getValue() * (since ? wobble : scale * wobble));
            // Zero and negative results are dropped, keeping the rule that a stat with no value is
            // absent rather than 0.
            if (value > 0) stats.put(key, value);
        }

        long now = System.currentTimeMillis();
        Map<String, Long> extras = new LinkedHashMap<>();
        extras.put("afk_ticks", Math.round(18.8 * 60 * 1000 * scale));
        extras.put("sessions", Math.max(1, Math.round(42 * scale)));
        // Scale is capped so anyone at 0.8 or above was first seen 140 days ago; Waxwing at 0.04
        // gets 140 × 0.24, about 34 days.
        extras.put("first_seen_ms", now - Math.round(140L * DAY * Math.min(1, scale + 0.2)));
        // The 0.05 floor bounds the gap at 60 hours; at 1.62 it is about 1.85 hours.
        extras.put("last_seen_ms", now - Math.round((double) (3 * HOUR) / Math.max(0.05, scale)));

        // Extras is passed as the mutable LinkedHashMap, unlike stats, which is copied.
        return new StatsData(player, name, Map.copyOf(stats), extras, now);
    }

    /** Everyone's figures are derived from this by {@link #of}. All you. */
    private static final Map<String, Long> BASE = new LinkedHashMap<>();

    static {
        // Time — the character's career, in real stat keys.
        custom("play_time", 5_486_400L);
        // Time stats are in ticks, 20 per second: 5_486_400 ticks of play is about 76 hours.
        custom("total_world_time", 6_104_800L);
        custom("time_since_death", 187_200L);
        custom("time_since_rest", 26_400L);
        custom("sneak_time", 96_240L);
        custom("leave_game", 41);

        // Combat and survival.
        custom("deaths", 23);
        custom("mob_kills", 2399);
        custom("player_kills", 4);
        custom("damage_dealt", 248_600);
        custom("damage_dealt_absorbed", 240);
        custom("damage_dealt_resisted", 1220);
        custom("damage_taken", 61_240);
        custom("damage_blocked_by_shield", 8420);
        custom("damage_absorbed", 3960);
        custom("damage_resisted", 12_880);
        custom("jump", 48_213);
        custom("drop", 612);

        // Distance, in centimetres.
        custom("walk_one_cm", 41_256_300L);
        custom("sprint_one_cm", 28_731_000L);
        custom("fly_one_cm", 9_870_400L);
        custom("aviate_one_cm", 6_420_000L);
        custom("boat_one_cm", 3_310_000L);
        custom("horse_one_cm", 2_150_000L);
        custom("swim_one_cm", 1_204_500L);
        custom("minecart_one_cm", 880_000L);
        custom("crouch_one_cm", 640_200L);
        custom("fall_one_cm", 512_300L);
        custom("climb_one_cm", 301_800L);
        custom("walk_on_water_one_cm", 210_000L);
        custom("walk_under_water_one_cm", 96_000L);
        custom("strider_one_cm", 12_400L);

        // Social, and the things people click.
        custom("animals_bred", 184);
        custom("fish_caught", 97);
        custom("talked_to_villager", 412);
        custom("traded_with_villager", 268);
        custom("raid_trigger", 4);
        custom("raid_win", 3);
        custom("enchant_item", 76);
        custom("sleep_in_bed", 142);
        custom("open_chest", 5204);
        custom("open_barrel", 1112);
        custom("open_enderchest", 318);
        custom("open_shulker_box", 206);
        custom("interact_with_crafting_table", 2310);
        custom("interact_with_furnace", 1490);
        custom("interact_with_blast_furnace", 262);
        custom("interact_with_smoker", 148);
        custom("interact_with_anvil", 94);
        custom("interact_with_grindstone", 37);
        custom("interact_with_smithing_table", 12);
        custom("interact_with_stonecutter", 221);
        custom("interact_with_brewingstand", 83);
        custom("interact_with_beacon", 9);
        custom("interact_with_loom", 6);
        custom("interact_with_cartography_table", 14);
        custom("interact_with_lectern", 5);
        custom("interact_with_campfire", 28);
        custom("inspect_hopper", 141);
        custom("inspect_dispenser", 22);
        custom("inspect_dropper", 17);
        custom("play_record", 12);
        custom("play_noteblock", 64);
        custom("tune_noteblock", 118);
        custom("bell_ring", 31);
        custom("target_hit", 18);
        custom("eat_cake_slice", 9);
        custom("pot_flower", 21);
        custom("fill_cauldron", 7);
        custom("use_cauldron", 11);
        custom("clean_armor", 2);
        custom("clean_shulker_box", 3);
        custom("trigger_trapped_chest", 4);

        // What has actually been dug up, and with what.
        put(StatKeys.MINED,
                "stone", 12_430, "deepslate", 8214, "dirt", 4120, "netherrack", 3980,
                "grass_block", 2260, "oak_log", 2144, "cobblestone", 1876, "sand", 1420,
                "oak_leaves", 1310, "sugar_cane", 1012, "gravel", 986, "spruce_log", 930,
                "wheat", 844, "coal_ore", 742, "andesite", 688, "granite", 612,
                "diorite", 540, "iron_ore", 518, "tuff", 492, "deepslate_iron_ore", 364,
                "obsidian", 212, "copper_ore", 198, "deepslate_diamond_ore", 127,
                "redstone_ore", 96, "gold_ore", 88, "lapis_ore", 63, "diamond_ore", 41,
                "emerald_ore", 22, "ancient_debris", 19, "short_grass", 1604, "fire", 12);
        put(StatKeys.USED,
                "cobblestone", 6120, "oak_planks", 4480, "stone_bricks", 3902, "torch", 2214,
                "dirt", 1860, "glass", 940, "wheat_seeds", 844, "oak_stairs", 610,
                "rail", 480, "oak_slab", 402, "ladder", 220, "scaffolding", 188,
                "chest", 96, "furnace", 22, "crafting_table", 14,
                // tools and gear
                "diamond_pickaxe", 18_420, "iron_pickaxe", 9210, "diamond_shovel", 5310,
                "diamond_sword", 4310, "diamond_axe", 3120, "firework_rocket", 1640,
                "bow", 1204, "bone_meal", 620, "golden_carrot", 502, "cooked_beef", 412,
                "bread", 388, "water_bucket", 214, "fishing_rod", 131, "ender_pearl", 87,
                "flint_and_steel", 44, "shears", 38);
        put(StatKeys.CRAFTED,
                "oak_planks", 5120, "stone_bricks", 4100, "stick", 2460, "torch", 2304,
                "firework_rocket", 1728, "iron_ingot", 1480, "glass", 980, "oak_stairs", 640,
                "rail", 512, "bread", 396, "cooked_beef", 420, "chest", 104, "hopper", 38,
                "piston", 24, "iron_pickaxe", 39, "diamond_pickaxe", 6, "shield", 5, "bow", 4,
                "enchanting_table", 1, "beacon", 1);
        put(StatKeys.BROKEN,
                "iron_pickaxe", 36, "stone_pickaxe", 14, "iron_sword", 11, "iron_shovel", 9,
                "shield", 4, "bow", 3, "diamond_pickaxe", 2, "fishing_rod", 2, "shears", 1);
        put(StatKeys.PICKED_UP,
                "cobblestone", 13_902, "cobbled_deepslate", 8104, "dirt", 4300, "oak_log", 2160,
                "coal", 1620, "rotten_flesh", 1410, "arrow", 1240, "bone", 980, "raw_iron", 902,
                "wheat", 870, "string", 402, "gunpowder", 312, "diamond", 214, "ender_pearl", 96,
                "blaze_rod", 141, "oak_sapling", 264, "sand", 1420, "gravel", 990, "flint", 86);
        put(StatKeys.DROPPED,
                "dirt", 612, "cobblestone", 420, "rotten_flesh", 388, "wheat_seeds", 240,
                "gravel", 96, "arrow", 12);

        // Who you have killed.
        put(StatKeys.KILLED,
                "zombie", 412, "skeleton", 388, "creeper", 214, "spider", 196, "cow", 182,
                "enderman", 141, "chicken", 141, "blaze", 128, "slime", 96, "pig", 96,
                "sheep", 74, "drowned", 74, "wither_skeleton", 61, "zombified_piglin", 58,
                "pillager", 46, "piglin", 34, "witch", 22, "phantom", 17, "cod", 12,
                "player", 4, "ravager", 3, "ender_dragon", 1, "wither", 1, "iron_golem", 2);
        put(StatKeys.KILLED_BY,
                "creeper", 7, "skeleton", 4, "zombie", 3, "enderman", 2, "wither_skeleton", 2,
                "drowned", 1, "iron_golem", 1, "player", 1);
    }

    /**
     * Prefixes the path with minecraft:custom and minecraft:, so paths here are bare, without a
     * namespace.
     */
    private static void custom(String path, long value) {
        BASE.put(StatKeys.custom(path), value);
    }

    /** {@code put(type, path, n, path, n, ...)} */
    private static void put(String type, Object... idsAndValues) {
        // Pairs are read two at a time; an odd trailing id is skipped, and each value must be a
        // Number or the cast throws.
        for (int i = 0; i + 1 < idsAndValues.length; i += 2) {
            // Ids are bare paths; the minecraft: namespace is added here, matching StatKeys.key
            // for vanilla ids.
            BASE.put(type + "|minecraft:" + idsAndValues[i], ((Number) idsAndValues[i + 1]).longValue());
        }
    }

    // -- the provider -------------------------------------------------------

    /** A stand-in link provider serving the sample roster. */
    private static final class Provider implements StatsLink.Provider {

        /** The roster, rebuilt whenever the local player's id changes. */
        private final Map<UUID, StatsData> people = new LinkedHashMap<>();
        /**
         * Filled in step with people, so every roster id has an online flag.
         */
        private final Map<UUID, Boolean> online = new HashMap<>();

        /**
         * Rebuilds only when the local id is missing, so switching account regenerates everything
         * with the new self first.
         */
        private Map<UUID, StatsData> people() {
            UUID me = StatsFeed.localId();
            if (!people.containsKey(me)) {
                people.clear();
                online.clear();
                // You are always first; the others follow in table order.
                people.put(me, self());
                online.put(me, true);
                for (Object[] p : PEOPLE) {
                    UUID id = id((String) p[0]);
                    people.put(id, of(id, (String) p[0], (Double) p[1]));
                    online.put(id, (Boolean) p[2]);
                }
            }
            return people;
        }

        /**
         * Re-evaluated on every call, so availability follows the flags and world state live.
         */
        public boolean available() {
            return providerOn();
        }

        /**
         * The leaderboards here are not a stored ranking to be read — they are
         * built on demand from everyone's totals.
         */
        @Override
        public boolean ranksTotals() {
            return true;
        }

        @Override
        public void players(Consumer<List<StatsLink.PlayerRef>> callback) {
            List<StatsLink.PlayerRef> out = new ArrayList<>();
            for (var e : people().entrySet()) {
                out.add(new StatsLink.PlayerRef(e.getKey(), e.getValue().name(),
                        online.getOrDefault(e.getKey(), false)));
            }
            // Online players first, since false sorts before true on !online; then by name
            // ignoring case.
            out.sort(Comparator.<StatsLink.PlayerRef, Boolean>comparing(p -> !p.online())
                    .thenComparing(StatsLink.PlayerRef::name, String.CASE_INSENSITIVE_ORDER));
            callback.accept(out);
        }

        @Override
        public void stats(UUID player, Consumer<Optional<StatsLink.Snapshot>> callback) {
            StatsData d = people().get(player);
            callback.accept(d == null ? Optional.empty() :
                    Optional.of(new StatsLink.Snapshot(player, d.name(), d.all(), d.extras(),
                            System.currentTimeMillis())));
        }

        @Override
        public void board(String key, int offset, int count, Consumer<StatsLink.Board> callback) {
            // Rank by the key itself, so whatever page is open reads as a
            // leaderboard: Deaths tops with the death count, Mined with what has
            // been mined.
            List<StatsLink.Row> all = new ArrayList<>();
            for (var e : people().entrySet()) {
                long v = value(e.getValue(), key);
                // Players with nothing for the key are left off the board, so the board can be
                // shorter than the roster.
                if (v > 0) all.add(new StatsLink.Row(e.getKey(), e.getValue().name(), v, 0));
            }
            // Ties by name, so equal values keep a stable order rather than
            // shuffling between refreshes.
            all.sort(Comparator.comparingLong(StatsLink.Row::value).reversed()
                    .thenComparing(StatsLink.Row::name, String.CASE_INSENSITIVE_ORDER));

            // Rank the whole list — the standing is against everybody, not the page.
            UUID me = StatsFeed.localId();
            // Ranks are 1-based positions after sorting; equal values get distinct ranks in name
            // order.
            List<StatsLink.Row> ranked = new ArrayList<>(all.size());
            StatsLink.Row self = null;
            for (int i = 0; i < all.size(); i++) {
                StatsLink.Row r = new StatsLink.Row(all.get(i).player(), all.get(i).name(),
                        all.get(i).value(), i + 1);
                ranked.add(r);
                if (r.player().equals(me)) self = r;
            }
            // Offset and count are clamped into the list; a negative offset starts at 0 and an
            // empty page is returned past the end.
            int from = Math.max(0, Math.min(ranked.size(), offset));
            // Keeps to at least from, so a negative or overflowing count yields an empty page, not
            // an exception.
            int to = Math.max(from, Math.min(ranked.size(), offset + count));
            // The total is the full ranked size, and self is the caller's row even when it is off
            // this page, or null if unranked.
            callback.accept(new StatsLink.Board(key, List.copyOf(ranked.subList(from, to)),
                    ranked.size(), self));
        }

        private static long value(StatsData d, String key) {
            StatKeys.Parsed p = StatKeys.parse(key);
            // A key without a type part is treated as an extra name, such as sessions or
            // afk_ticks.
            if (p == null) return d.extra(key);
            return p.total() ? d.total(p.type()) : d.get(key);
        }
    }

    /**
     * Static holder only; never instantiated.
     */
    private SampleStats() {}

    /**
     * {@code name, scale, online}. {@link #of} scales with the second value, so
     * someone with a much smaller value reads as a newcomer.
     */
    private static final Object[][] PEOPLE = {
            {"Mossback", 1.62, true},
            {"Quillfeather", 1.18, true},
            {"TinLantern", 0.74, true},
            {"Brackenfoot", 0.52, false},
            {"Saltwick", 0.41, false},
            {"OldHarrow", 0.33, false},
            {"Fennelseed", 0.21, true},
            {"Cindermoth", 0.12, false},
            {"Waxwing", 0.04, false},
    };
}
