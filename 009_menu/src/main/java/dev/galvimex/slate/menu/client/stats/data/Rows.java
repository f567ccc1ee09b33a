/*
 * Builds the row lists for the stats tables from a StatsData snapshot, or from a Summary for
 * travel. Each public method reads one or more stat types by their namespaced type id and resolves
 * the stat ids against game registries to pick an icon. It then wraps the values, with the
 * StatKeys key of each cell, in a TableRow. The methods share no state, can be called in any order
 * and each returns a fresh list. Blocks and items split the item-based counts through
 * Summary.blockOf, so an item that maps to a block lands only in the block table.
 */
package dev.galvimex.slate.menu.client.stats.data;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.menu.client.stats.StatNames;
import dev.galvimex.slate.menu.client.stats.table.RowIcon;
import dev.galvimex.slate.menu.client.stats.table.RowIcons;
import dev.galvimex.slate.menu.client.stats.table.TableRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** The five tables turned into {@link TableRow}s: mobs, ways travelled, mined blocks, items and the general stats. */
public final class Rows {
    /**
     * Builds one mob row per entity id seen in either the killed or killed_by stats; ids found
     * only in killed_by follow those from killed, and a side with no entry reads 0.
     */
    public static List<TableRow> mobs(StatsData d) {
        Map<class_2960, Long> killed = d.type("minecraft:killed");
        Map<class_2960, Long> killedBy = d.type("minecraft:killed_by");
        Set<class_2960> ids = new LinkedHashSet<>(killed.keySet());
        ids.addAll(killedBy.keySet());
        List<TableRow> out = new ArrayList<>(ids.size());
        for (class_2960 id : ids) {
            // An id missing from the registry gives a null type, which is not special-cased and
            // still goes to RowIcons.egg and RowIcon.Mob below.
            class_1299<?> type = class_7923.field_41177.method_17966(id).orElse(null);
            RowIcon icon;
            // The one type compared here gets the user glyph; every other type gets a Mob icon
            // holding a stack of its egg item, or the fallback stack when RowIcons.egg returns
            // null.
            if (type == class_1299.field_6097) icon = new RowIcon.Glyph(Icon.USER);
            else {
                class_1826 egg = RowIcons.egg(type);
                icon = new RowIcon.Mob(type, egg == null ? class_1799.field_8037 : new class_1799(egg));
            }
            // Column 0 holds kills and column 1 deaths, each paired with the StatKeys key of its
            // own stat type for the same id.
            TableRow row = TableRow.of(id, StatNames.entity(id), icon,
                new long[]{killed.getOrDefault(id, 0L), killedBy.getOrDefault(id, 0L)},
                new String[]{StatKeys.key("minecraft:killed", id), StatKeys.key("minecraft:killed_by", id)});
            if (Summary.hostile(id)) row.note(class_2561.method_43471("slate_menu.stats.note.hostile"));
            out.add(row);
        }
        return out;
    }

    /** One distance row per way travelled in the summary. */
    public static List<TableRow> ways(Summary s) {
        List<TableRow> out = new ArrayList<>(s.ways.size());
        // Each way has a single value, its distance in centimetres, and kind(DISTANCE, id) marks
        // that value as a distance rather than a plain count.
        for (Summary.Way way : s.ways)
            out.add(TableRow.of(way.id(), StatNames.custom(way.id()), wayIcon(way.id()), new long[]{way.cm()},
                new String[]{StatKeys.custom(way.id())}).kind(StatKind.DISTANCE, way.id()));
        return out;
    }

    /** An item icon for a vanilla movement stat; the map glyph for anything else. */
    public static RowIcon wayIcon(class_2960 id) {
        // Movement stats from any other namespace have no item mapping, so they take the map
        // glyph.
        if (!"minecraft".equals(id.method_12836())) return new RowIcon.Glyph(Icon.MAP);
        class_1792 item = switch (id.method_12832()) {
            case "walk_one_cm" -> class_1802.field_8660;
            case "sprint_one_cm" -> class_1802.field_8753;
            case "crouch_one_cm" -> class_1802.field_8370;
            case "walk_on_water_one_cm" -> class_1802.field_17524;
            case "walk_under_water_one_cm" -> class_1802.field_8090;
            case "swim_one_cm" -> class_1802.field_8429;
            case "climb_one_cm" -> class_1802.field_8121;
            case "fall_one_cm" -> class_1802.field_8782;
            case "fly_one_cm" -> class_1802.field_8153;
            case "aviate_one_cm" -> class_1802.field_8833;
            case "boat_one_cm" -> class_1802.field_8533;
            case "minecart_one_cm" -> class_1802.field_8045;
            case "horse_one_cm" -> class_1802.field_8175;
            case "pig_one_cm" -> class_1802.field_8184;
            case "strider_one_cm" -> class_1802.field_23254;
            // The default item doubles as the "no icon" sentinel checked below, so a minecraft
            // path outside this list also ends with the map glyph.
            default -> class_1802.field_8162;
        };
        return item == class_1802.field_8162 ? new RowIcon.Glyph(Icon.MAP) : new RowIcon.Stack(new class_1799(item));
    }

    /** One row per block: mined, plus the used, crafted, picked-up and dropped counts of the items it comes as. */
    public static List<TableRow> blocks(StatsData d) {
        // Each row holds five columns: index 0 for mined, then 1 to 4 for used, crafted, picked_up
        // and dropped in the order of types.
        Map<class_2960, long[]> rows = new LinkedHashMap<>();
        Map<class_2960, Set<class_2960>> counted = new HashMap<>(); // the items whose counts were added to each block's row
        for (Map.Entry<class_2960, Long> e : d.type("minecraft:mined").entrySet())
            rows.computeIfAbsent(e.getKey(), k -> new long[5])[0] = e.getValue();
        String[] types = {"minecraft:used", "minecraft:crafted", "minecraft:picked_up", "minecraft:dropped"};
        for (int t = 0; t < types.length; t++)
            for (Map.Entry<class_2960, Long> e : d.type(types[t]).entrySet()) {
                // Item stat ids are turned into the block Summary.blockOf gives for them; items
                // with no such block are skipped here and left to items().
                class_2248 block = Summary.blockOf(class_7923.field_41178.method_17966(e.getKey()).orElse(null));
                if (block == null) continue;
                class_2960 blockId = class_7923.field_41175.method_10221(block);
                // Counts are added, not set, because several items can resolve to one block; two
                // items with used counts 3 and 4 give that block's column 1 a value of 7.
                rows.computeIfAbsent(blockId, k -> new long[5])[t + 1] += e.getValue();
                counted.computeIfAbsent(blockId, k -> new LinkedHashSet<>(2)).add(e.getKey());
            }
        List<TableRow> out = new ArrayList<>(rows.size());
        for (Map.Entry<class_2960, long[]> e : rows.entrySet()) {
            class_2960 id = e.getKey();
            long[] values = e.getValue();
            class_2248 block = class_7923.field_41175.method_17966(id).orElse(null);
            // held is the block's item form, or the sentinel item when the block is unknown or has
            // none, which picks the block glyph.
            class_1792 held = block == null ? class_1802.field_8162 : block.method_8389();
            RowIcon icon = held == class_1802.field_8162 ? new RowIcon.Glyph(Icon.BLOCK) : new RowIcon.Stack(new class_1799(held));
            // ownItem holds only when the block's item maps back to this same block through
            // Summary.blockOf.
            boolean ownItem = block != null && Summary.blockOf(held) == block;
            Set<class_2960> items = counted.getOrDefault(id, Set.of());
            // Per-column keys need one source item: exactly one counted item is used as is, no
            // counted item falls back to the block's own item when ownItem holds, and two or more
            // items leave item null.
            class_2960 item = items.size() == 1 ? items.iterator().next()
                : items.isEmpty() && ownItem ? class_7923.field_41178.method_10221(held) : null;
            String[] keys = new String[5];
            keys[0] = StatKeys.key("minecraft:mined", id);
            // With item null and several counted items, the summed values stay while their keys
            // stay null; with nothing counted, columns 1 to 4 get the marker instead of 0.
            for (int i = 1; i < 5; i++) {
                if (item != null) keys[i] = StatKeys.key(types[i - 1], item);
                else if (items.isEmpty()) values[i] = Long.MIN_VALUE; // no item counted: marks the cell as empty, not zero
            }
            TableRow row = TableRow.of(id, StatNames.block(id), icon, values, keys);
            // When the block's item maps to some other block, that item's name and id are recorded
            // on this row with found.
            if (held != class_1802.field_8162 && !ownItem)
                row.found(held.method_7848().getString() + " " + class_7923.field_41178.method_10221(held));
            for (class_2960 other : items) // items counted under this block other than itself
                if (!other.equals(id)) row.found(other.toString());
            out.add(row);
        }
        return out;
    }

    public static List<TableRow> items(StatsData d) {
        String[] types = {"minecraft:used", "minecraft:crafted", "minecraft:broken", "minecraft:picked_up",
            "minecraft:dropped"};
        Map<class_2960, long[]> rows = new LinkedHashMap<>();
        // Unlike blocks, every item id is its own row, so values are set rather than added, and
        // columns with no entry stay 0.
        for (int t = 0; t < types.length; t++)
            for (Map.Entry<class_2960, Long> e : d.type(types[t]).entrySet()) {
                class_1792 item = class_7923.field_41178.method_17966(e.getKey()).orElse(null);
                if (Summary.blockOf(item) != null) continue; // block items belong to the block table
                rows.computeIfAbsent(e.getKey(), k -> new long[5])[t] = e.getValue();
            }
        List<TableRow> out = new ArrayList<>(rows.size());
        for (Map.Entry<class_2960, long[]> e : rows.entrySet()) {
            class_1792 item = class_7923.field_41178.method_17966(e.getKey()).orElse(null);
            // A missing item or the sentinel item both get the pack glyph.
            RowIcon icon = item == null || item == class_1802.field_8162
                ? new RowIcon.Glyph(Icon.PACK)
                : new RowIcon.Stack(new class_1799(item));
            String[] rowKeys = new String[types.length];
            // Keys are built for all five columns, including those whose value stayed 0.
            for (int t = 0; t < types.length; t++) rowKeys[t] = StatKeys.key(types[t], e.getKey());
            out.add(TableRow.of(e.getKey(), StatNames.item(e.getKey()), icon, e.getValue(), rowKeys));
        }
        return out;
    }

    /**
     * Holds only static builders, so no instances are made.
     */
    private Rows() {}

    /** The groups the vanilla general stats are sorted into. */
    private enum Section { TIME, TRAVEL, COMBAT, DAMAGE, WORLD, USE, GAME }

    /**
     * Collects every registered custom stat id in registry order, then any extra ids in the data,
     * sorts them into sections and flattens each section as a header row followed by its rows.
     */
    public static List<TableRow> general(StatsData d) {
        Set<class_2960> ids = new LinkedHashSet<>();
        for (class_2960 id : class_7923.field_41183) ids.add(id);
        ids.addAll(d.type("minecraft:custom").keySet()); // stats in the data that the registry lacks
        Map<String, List<TableRow>> sections = new LinkedHashMap<>();
        Map<String, class_2561> titles = new LinkedHashMap<>();
        // Seeding the vanilla sections in enum order before any mod bucket fixes the output order,
        // since both maps keep insertion order.
        for (Section s : Section.values()) {
            String key = s.name().toLowerCase(Locale.ROOT);
            sections.put(key, new ArrayList<>());
            titles.put(key, class_2561.method_43471("slate_menu.stats.section." + key));
        }
        List<String> mods = new ArrayList<>(); // every other namespace gets its own bucket, after the vanilla ones
        for (class_2960 id : ids) {
            StatKind kind = StatKind.ofCustom(id);
            String section;
            if ("minecraft".equals(id.method_12836()))
                section = section(id.method_12832(), kind).name().toLowerCase(java.util.Locale.ROOT);
            else {
                // A mod bucket is created on its first id and titled with StatNames.modName as
                // literal text rather than a translation key.
                section = "mod:" + id.method_12836();
                if (!sections.containsKey(section)) {
                    sections.put(section, new ArrayList<>());
                    titles.put(section, class_2561.method_43470(StatNames.modName(id.method_12836())));
                    mods.add(section);
                }
            }
            String key = StatKeys.custom(id);
            // The value comes from d.get with the custom key, so a registered stat absent from the
            // data still gets a row.
            sections.get(section).add(TableRow.of(id, StatNames.custom(id), RowIcon.NONE, new long[]{d.get(key)},
                new String[]{key}).kind(kind, id));
        }
        List<TableRow> out = new ArrayList<>(ids.size() + sections.size());
        for (Map.Entry<String, List<TableRow>> e : sections.entrySet()) {
            // A section that got no stat, vanilla or mod, produces no header at all.
            if (e.getValue().isEmpty()) continue;
            // Sorting by label case-insensitively replaces the registry order within each section.
            e.getValue().sort(Comparator.comparing((TableRow r) -> r.label, String.CASE_INSENSITIVE_ORDER));
            out.add(TableRow.section(e.getKey(), titles.get(e.getKey())));
            out.addAll(e.getValue());
        }
        return out;
    }

    /** Picks the section of a vanilla general stat from its kind first, then from its path. */
    private static Section section(String path, StatKind kind) {
        // Kind wins over path: a TIME stat goes to TIME whatever its name, and a DISTANCE one goes
        // to TRAVEL even if its path begins with damage_.
        if (kind == StatKind.TIME) return Section.TIME;
        if (kind == StatKind.DISTANCE || path.equals("jump")) return Section.TRAVEL;
        if (path.startsWith("damage_")) return Section.DAMAGE;
        // For example damage_taken falls to DAMAGE by its prefix, open_chest and fill_cauldron to
        // USE by prefix and suffix, and any path that matches nothing to GAME.
        return switch (path) {
            case "mob_kills", "player_kills", "deaths", "raid_trigger", "raid_win", "target_hit" -> Section.COMBAT;
            case "drop", "leave_game" -> Section.GAME;
            case "sleep_in_bed", "enchant_item", "fish_caught", "animals_bred", "pot_flower", "talked_to_villager",
                "traded_with_villager", "eat_cake_slice", "bell_ring", "play_noteblock", "tune_noteblock",
                "play_record" -> Section.WORLD;
            default -> path.startsWith("interact_with_") || path.startsWith("open_") || path.startsWith("inspect_")
                || path.startsWith("clean_") || path.endsWith("_cauldron") || path.startsWith("trigger_")
                    ? Section.USE : Section.GAME;
        };
    }
}
