package dev.galvimex.slate.menu.client.stats.overview;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.menu.client.stats.AfkClock;
import dev.galvimex.slate.menu.client.stats.StatFmt;
import dev.galvimex.slate.menu.client.stats.StatNames;
import dev.galvimex.slate.menu.client.stats.StatsTab;
import dev.galvimex.slate.menu.client.stats.data.Rows;
import dev.galvimex.slate.menu.client.stats.data.StatKeys;
import dev.galvimex.slate.menu.client.stats.data.StatKind;
import dev.galvimex.slate.menu.client.stats.data.StatsFeed;
import dev.galvimex.slate.menu.client.stats.data.Summary;
import dev.galvimex.slate.menu.client.stats.table.RowIcon;
import dev.galvimex.slate.menu.client.stats.table.RowIcons;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.class_1074;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * The Overview's groups and record lines, built from a {@link Summary}. Icons, names and formatting are resolved here; no screen is involved.
 *
 * <p>
 * Each {@link Line} is self-contained: its label, ready value, optional feed key, optional {@link StatsTab} it leads to, and an optional tip. {@link Line#unknown() unknown}
 * marks values that can&#39;t be supplied, so the row explains the gap instead of showing zero. {@link #shape()} gives a structural fingerprint of the model.
 */
public final class OverviewModel {
    /**
     * How many movement ways the Travel group lists at most.
     */
    public static final int WAYS = 4;


    /**
     * One labelled line with a ready value. {@code key} is the feed column behind the value; {@code tip} the explanation; {@code icon} a small picture for records;
     * {@code unknown} marks a gap.
     */
    public record Line(class_2561 label, StatFmt.Shown value, @Nullable String key, @Nullable class_2561 tip, RowIcon icon, @Nullable StatsTab leadsTo, boolean unknown) {

        static Line of(String name, StatFmt.Shown value, @Nullable String key) {
            return new Line(OverviewModel.label(name), value, key, OverviewModel.tip(name), RowIcon.NONE, null, false);
        }

        Line leadsTo(StatsTab tab) {
            // Each builder returns a new Line, since records are immutable; the call result must
            // be kept.
            return new Line(this.label, this.value, this.key, this.tip, this.icon, tab, this.unknown);
        }

        Line icon(RowIcon picture) {
            return new Line(this.label, this.value, this.key, this.tip, picture, this.leadsTo, this.unknown);
        }

        Line tip(@Nullable class_2561 text) {
            return new Line(this.label, this.value, this.key, text, this.icon, this.leadsTo, this.unknown);
        }

        Line notKnown() {
            return new Line(this.label, this.value, this.key, this.tip, this.icon, this.leadsTo, true);
        }
    }

    /** A titled card: a hero line for its headline number and a stack of detail lines. Groups arrive pre-ordered in {@link #groups}. */
    public record Group(String id, class_2561 title, Line hero, List<Line> lines, List<Summary.Way> ways, long waysTotal) {
    }

    public final Summary summary;
    public final List<Group> groups;
    public final List<Line> records;

    public OverviewModel(Summary s, StatsFeed feed) {
        this.summary = s;
        List<Group> out = new ArrayList<>(5);
        out.add(time(s, feed));
        out.add(survival(s));
        out.add(combat(s));
        out.add(travel(s));
        out.add(world(s));
        // Groups are copied into immutable lists in the fixed order time, survival, combat,
        // travel, world; shape() depends on that order.
        this.groups = List.copyOf(out);
        this.records = List.copyOf(records(s));
    }

    private static class_2561 label(String name) {
        return class_2561.method_43471("slate_menu.stats.o." + name);
    }

    /** The tip under a label, or {@code null} when its key is missing. */
    private static @Nullable class_2561 tip(String name) {
        String key = "slate_menu.stats.o." + name + ".tip";
        // A tip is attached only when its translation key exists, so adding a ".tip" entry to the
        // language file is enough to show one.
        return class_1074.method_4663(key) ? class_2561.method_43471(key) : null;
    }

    private static StatFmt.Shown time(long ticks) {
        return StatFmt.of(StatKind.TIME, ticks, null);
    }

    private static StatFmt.Shown hearts(long tenths) {
        return StatFmt.of(StatKind.TENTHS, tenths, class_2960.method_60656("damage_taken"));
    }

    /** A bare word standing in for a value that can&#39;t be supplied, with an empty exact form. */
    private static StatFmt.Shown none(String key) {
        // The exact form is empty because there is no number behind the word.
        return StatFmt.words(class_1074.method_4662(key), "");
    }

    private static Group time(Summary s, StatsFeed feed) {
        List<Line> lines = new ArrayList<>();
        // A negative away value means no AFK data; then the active line is left out too, since
        // active time can't be split from the played total.
        if (s.away >= 0)
            lines.add(Line.of("active", time(s.active()), null));

        if (s.away >= 0) {
            // Own account: the tip names the AFK threshold and the date measuring started.
            class_2561 how = feed.ownAfk()
                ? class_2561.method_43469("slate_menu.stats.o.away.tip.own", AfkClock.thresholdMinutes(), date(AfkClock.sinceMs()))
                : class_2561.method_43471("slate_menu.stats.o.away.tip.server");
            // Only this line carries the "afk_ticks" feed key; the active line has none because it
            // is derived.
            lines.add(Line.of("away", time(s.away), "afk_ticks").tip(how));
        } else {
            // No away time available: say why, marked unknown rather than shown as zero.
            lines.add(Line.of("away", none("slate_menu.stats.unknown"), null)
                .tip(class_2561.method_43471("slate_menu.stats.o.away.tip.unknown")).notKnown());
        }
        lines.add(Line.of("since_death", time(s.sinceDeath), StatKeys.custom("time_since_death")));
        lines.add(Line.of("since_rest", time(s.sinceRest), StatKeys.custom("time_since_rest")));
        // A negative session count means unavailable; the line is left out.
        if (s.sessions >= 0)
            lines.add(Line.of("sessions", StatFmt.plain(s.sessions), null));
        // A zero or negative first-seen time means it was never recorded, so the line is dropped
        // rather than showing the epoch date.
        if (s.firstSeenMs > 0L) {
            String when = date(s.firstSeenMs);
            lines.add(Line.of("first_seen", StatFmt.words(when, when), null));
        }
        return new Group("time", class_2561.method_43471("slate_menu.stats.group.time"),
            Line.of("played", time(s.played), StatKeys.custom("play_time")), lines, List.of(), 0L);
    }

    private static Group survival(Summary s) {
        List<Line> lines = new ArrayList<>();
        lines.add(top("killer", s.killer, "minecraft:killed_by", StatsTab.COMBAT));
        lines.add(Line.of("damage_taken", hearts(s.damageTaken), StatKeys.custom("damage_taken")));
        lines.add(Line.of("damage_dealt", hearts(s.damageDealt), StatKeys.custom("damage_dealt")));
        lines.add(Line.of("damage_blocked", hearts(s.damageBlocked), StatKeys.custom("damage_blocked_by_shield")));
        lines.add(Line.of("damage_absorbed", hearts(s.damageAbsorbed), StatKeys.custom("damage_absorbed")));
        lines.add(Line.of("damage_resisted", hearts(s.damageResisted), StatKeys.custom("damage_resisted")));
        return new Group("survival", class_2561.method_43471("slate_menu.stats.group.survival"),
            Line.of("deaths", StatFmt.plain(s.deaths), StatKeys.custom("deaths")), lines, List.of(), 0L);
    }

    private static Group combat(Summary s) {
        List<Line> lines = new ArrayList<>();
        lines.add(Line.of("hostile_kills", StatFmt.plain(s.hostileKills), null).leadsTo(StatsTab.COMBAT));
        lines.add(Line.of("player_kills", StatFmt.plain(s.playerKills), StatKeys.custom("player_kills")));
        long ratio = s.killsPerDeath();
        // A negative ratio from killsPerDeath() means no ratio can be given; it gets a word and an
        // explanatory tip instead of a formatted number.
        lines.add(ratio < 0 ? Line.of("kd", none("slate_menu.stats.o.kd.none"), null).tip(class_2561.method_43471("slate_menu.stats.o.kd.tip.none")).notKnown()
            : Line.of("kd", StatFmt.of(StatKind.RATIO, ratio, null), null));
        lines.add(top("prey", s.prey, "minecraft:killed", StatsTab.COMBAT));
        return new Group("combat", class_2561.method_43471("slate_menu.stats.group.combat"),
            Line.of("mob_kills", StatFmt.plain(s.mobKills), StatKeys.custom("mob_kills")), lines, List.of(), 0L);
    }

    private static Group travel(Summary s) {
        // Lists the leading movement ways, stopping at the first empty one or after WAYS entries.
        List<Line> lines = new ArrayList<>();
        List<Summary.Way> ways = new ArrayList<>();
        for (Summary.Way way : s.ways) {
            // Stops at the first way with zero or negative distance rather than skipping it, so
            // this relies on s.ways being sorted by distance, largest first; at most WAYS (4)
            // entries are kept.
            if (way.cm() <= 0 || ways.size() >= WAYS)
                break;
            ways.add(way);
            lines.add(new Line(StatNames.custom(way.id()), StatFmt.of(StatKind.DISTANCE, way.cm(), way.id()),
                StatKeys.custom(way.id()), null, RowIcon.NONE, StatsTab.TRAVEL, false));
        }
        lines.add(Line.of("jumps", StatFmt.plain(s.jumps), StatKeys.custom("jump")));
        return new Group("travel", class_2561.method_43471("slate_menu.stats.group.travel"),
            Line.of("distance", StatFmt.of(StatKind.DISTANCE, s.distance, null), null).leadsTo(StatsTab.TRAVEL),
            lines, List.copyOf(ways), s.distance);
    }

    private static Group world(Summary s) {
        List<Line> lines = new ArrayList<>();
        lines.add(top("most_mined", s.mostMined, "minecraft:mined", StatsTab.BLOCKS));
        lines.add(Line.of("placed", StatFmt.plain(s.placed), null).leadsTo(StatsTab.BLOCKS));
        // Crafted and broken link to a total across all items, since no single feed column holds
        // them.
        lines.add(Line.of("crafted", StatFmt.plain(s.crafted), StatsLink.total("minecraft:crafted")).leadsTo(StatsTab.ITEMS));
        lines.add(Line.of("broken", StatFmt.plain(s.broken), StatsLink.total("minecraft:broken")).leadsTo(StatsTab.ITEMS));
        lines.add(Line.of("bred", StatFmt.plain(s.bred), StatKeys.custom("animals_bred")));
        lines.add(Line.of("fish", StatFmt.plain(s.fish), StatKeys.custom("fish_caught")));
        lines.add(Line.of("trades", StatFmt.plain(s.trades), StatKeys.custom("traded_with_villager")));
        lines.add(Line.of("raids", StatFmt.plain(s.raidsWon), StatKeys.custom("raid_win")));
        lines.add(Line.of("enchanted", StatFmt.plain(s.enchanted), StatKeys.custom("enchant_item")));
        lines.add(Line.of("slept", StatFmt.plain(s.slept), StatKeys.custom("sleep_in_bed")));
        return new Group("world", class_2561.method_43471("slate_menu.stats.group.world"),
            Line.of("mined", StatFmt.plain(s.mined), StatsLink.total("minecraft:mined")).leadsTo(StatsTab.BLOCKS), lines, List.of(), 0L);
    }

    /**
     * The record lines, the extremes worth naming, each derived from the same {@link Summary}. A record is only listed when the summary has one, plus the longest
     * single way when present.
     */
    private static List<Line> records(Summary s) {
        List<Line> out = new ArrayList<>();
        addRecord(out, "most_mined", s.mostMined, "minecraft:mined", StatsTab.BLOCKS);
        // Placed blocks are counted under the used statistic, so this record reads
        // "minecraft:used" while leading to the Blocks tab.
        addRecord(out, "most_placed", s.mostPlaced, "minecraft:used", StatsTab.BLOCKS);
        addRecord(out, "most_crafted", s.mostCrafted, "minecraft:crafted", StatsTab.ITEMS);
        addRecord(out, "most_used", s.mostUsed, "minecraft:used", StatsTab.ITEMS);
        addRecord(out, "most_picked_up", s.mostPickedUp, "minecraft:picked_up", StatsTab.ITEMS);
        addRecord(out, "prey", s.prey, "minecraft:killed", StatsTab.COMBAT);
        addRecord(out, "killer", s.killer, "minecraft:killed_by", StatsTab.COMBAT);
        Summary.Way way = s.longestWay();
        // The longest way is listed only when the summary has one; all other records are skipped
        // when their top is null.
        if (way != null) {
            // The way's name, then its distance.
            StatFmt.Shown far = StatFmt.of(StatKind.DISTANCE, way.cm(), way.id());
            out.add(new Line(label("longest_way"),
                StatFmt.words(class_1074.method_4662("slate_menu.stats.thing_count", StatNames.custom(way.id()).getString(), far.text()), far.exact()),
                StatKeys.custom(way.id()), null, Rows.wayIcon(way.id()), StatsTab.TRAVEL, false));
        }
        return out;
    }

    private static void addRecord(List<Line> out, String name, @Nullable Summary.Top top, String type, StatsTab tab) {
        if (top != null)
            out.add(top(name, top, type, tab));
    }

    /**
     * One record line: the top entry's name followed by its count. A missing top is shown as "nothing yet" and marked unknown.
     */
    private static Line top(String name, @Nullable Summary.Top top, String type, StatsTab tab) {
        if (top == null) {
            String nothing = class_1074.method_4662("slate_menu.stats.nothing_yet");
            // A null top still yields a line, flagged unknown with no feed key, so the Survival
            // and Combat groups keep a fixed line count; the exact form is empty.
            return new Line(label(name), StatFmt.words(nothing, ""), null, tip(name), RowIcon.NONE, tab, true);
        }
        // The stat type picks the registry used for the name: mined ids are blocks, killed and
        // killed_by ids are entities, anything else is read as an item.
        class_2561 what = "minecraft:mined".equals(type) ? StatNames.block(top.id())
            : "minecraft:killed".equals(type) || "minecraft:killed_by".equals(type) ? StatNames.entity(top.id())
            : StatNames.item(top.id());
        String count = StatFmt.count(top.value());
        return new Line(label(name), StatFmt.words(class_1074.method_4662("slate_menu.stats.thing_count", what.getString(), count), count),
            StatKeys.key(type, top.id()), tip(name), icon(type, top.id()), tab, false);
    }

    /** Which picture a top-entry row draws: the counted thing as a block, item or mob, or the player glyph. */
    public static RowIcon icon(String type, class_2960 id) {
        if ("minecraft:killed".equals(type) || "minecraft:killed_by".equals(type)) {
            // An unregistered id gives a null entity; it still reaches the Mob icon, with an empty
            // stack when no egg is found.
            class_1299<?> entity = class_7923.field_41177.method_17966(id).orElse(null);
            // Players have no spawn egg, so they are drawn with the user glyph.
            if (entity == class_1299.field_6097)
                return new RowIcon.Glyph(Icon.USER); // players get the user glyph instead of a spawn egg
            class_1826 egg = RowIcons.egg(entity);
            return new RowIcon.Mob(entity, egg == null ? class_1799.field_8037 : new class_1799(egg));
        }
        class_1792 item;
        if ("minecraft:mined".equals(type)) {
            class_2248 block = class_7923.field_41175.method_17966(id).orElse(null);
            // A missing block, or a block with no item form, ends at the air item, which falls
            // back to the block glyph below.
            item = block == null ? class_1802.field_8162 : block.method_8389();
        } else {
            item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
        }
        // Air stands for "no picture" here, so any id without a real item is drawn as the generic
        // block glyph.
        return item == class_1802.field_8162 ? new RowIcon.Glyph(Icon.BLOCK) : new RowIcon.Stack(new class_1799(item));
    }

    private static String date(long epochMs) {
        // The date follows the stats locale in medium style, so the same time reads differently
        // per language.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, StatFmt.locale()).format(new Date(epochMs));
    }

    /** Structural fingerprint: group order and the shown line and way counts, plus the record count. */
    public String shape() {
        StringBuilder sb = new StringBuilder();
        // Each group adds its id, line count and way count, then ';', for example "time6 0;"
        // written as "time60;"; the record count comes last. Digits run together, so different
        // counts can give the same string.
        for (Group g : groups)
            sb.append(g.id()).append(g.lines().size()).append(g.ways().size()).append(';');
        return sb.append(records.size()).toString();
    }
}
