package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.stats.StatsLink;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3448;
import net.minecraft.class_3468;
import net.minecraft.class_7923;

/**
 * Readable names and values for vanilla statistics and Slate's own per-player counters.
 *
 * Vanilla stats are keyed {@code type|id}. Custom stats have their own translation line; the others
 * are named by the thing acted on plus the stat type's own label.
 */
public final class StatWords {
    /** Slate's own counters, which have no vanilla stat behind them. */
    public static final List<String> EXTRAS = List.of(
            "afk_ticks", "sessions", "first_seen_ms", "last_seen_ms");

    private StatWords() {
    }

    /** What a stat is called: through the stat type for mined, used, killed; the real key otherwise. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class_2561 name(String key) {
        int bar = key.indexOf('|');
        // Keys with no bar are Slate's own counters, named by their translation key under stat.
        if (bar < 0) return Txt.t("stat." + key);

        class_2960 type = class_2960.method_12829(key.substring(0, bar));
        class_2960 id = class_2960.method_12829(key.substring(bar + 1));
        if (type == null || id == null) return class_2561.method_43470(key);

        // Custom stats have a translation line of their own
        if (type.equals(class_7923.field_41193.method_10221(class_3468.field_15419))) {
            // A custom stat id like minecraft:walk_one_cm becomes stat.minecraft.walk_one_cm, with
            // slashes in the path turned to dots.
            return class_2561.method_43471("stat." + id.method_12836() + "." + id.method_12832().replace('/', '.'));
        }

        class_3448 statType = class_7923.field_41193.method_10223(type);
        if (statType == null) return class_2561.method_43470(key);

        class_2378 registry = statType.method_14959();
        // For example a mined stone stat reads as the block's name, a colon, then the stat type's
        // label.
        return class_2561.method_43470("").method_10852(thing(registry, id)).method_27693(": ")
                .method_10852(statType.method_30739()); // the thing, then the stat type's own label
    }

    private static class_2561 thing(class_2378<?> registry, class_2960 id) {
        Object value = registry.method_10223(id);
        if (value instanceof class_1792 item) return item.method_7848();
        if (value instanceof class_2248 block) return block.method_9518();
        if (value instanceof class_1299<?> type) return type.method_5897();
        // A registry entry of any other kind falls back to the id's bare path.
        return class_2561.method_43470(id.method_12832());
    }

    /**
     * A stat's number in the way that reads: custom stats format themselves with their own formatter,
     * and the rest are counts of things.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String value(String key, long value) {
        int bar = key.indexOf('|');
        if (bar < 0) {
            return switch (key) {
                case "afk_ticks" -> Txt.ticks(value);
                case "first_seen_ms", "last_seen_ms" -> Txt.date(value);
                default -> Txt.number(value);
            };
        }

        class_2960 type = class_2960.method_12829(key.substring(0, bar));
        class_2960 id = class_2960.method_12829(key.substring(bar + 1));
        // Vanilla formatters take an int, so the long is clamped to the int range instead of
        // wrapping.
        int v = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));

        if (type != null && id != null && type.equals(class_7923.field_41193.method_10221(class_3468.field_15419))) {
            class_2960 registered = class_7923.field_41183.method_10223(id);
            // Without a registered custom stat, the value is shown as a plain count.
            if (registered != null) return class_3468.field_15419.method_14956(registered).method_14953(v);
        }
        return Txt.number(value);
    }

    /** The keys of every custom (general) stat. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<String> general() {
        List<String> out = new ArrayList<>();
        class_2960 custom = class_7923.field_41193.method_10221(class_3468.field_15419);
        for (class_2960 id : class_7923.field_41183.method_10235()) {
            // Each key is built from the custom stat type's id and the stat id, matching the
            // type|id form read by name and value.
            out.add(StatsLink.key(String.valueOf(custom), id.toString()));
        }

        return out;
    }
}
