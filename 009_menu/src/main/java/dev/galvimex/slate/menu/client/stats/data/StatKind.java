package dev.galvimex.slate.menu.client.stats.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3445;
import net.minecraft.class_3446;
import net.minecraft.class_3468;
import net.minecraft.class_7923;

/**
 * What kind of number a custom stat id stands for, so it can be shown as one.
 *
 * <p>The stat machinery records everything as a plain count and leaves the
 * meaning to the stat's formatter. The kind is found by comparing that
 * formatter's output with vanilla's shared formatters.
 */
public enum StatKind {
    /**
     * Also the fallback for unknown ids and formatters that throw.
     */
    COUNT,
    /** Ticks, shown as time. */
    TIME,
    /** Centimetres, shown as blocks. */
    DISTANCE,
    /** Tenths, shown divided by ten. */
    TENTHS,
    /**
     * No branch of probe returns this.
     */
    RATIO,
    /** Formatted by the stat's own formatter, matching none of the vanilla ones. */
    OWN;

    /**
     * The two numbers a custom stat is formatted with; its kind is the vanilla
     * formatter that gives the same text for both.
     */
    private static final int PROBE_A = 72_000;
    /**
     * Two distinct probes so a formatter that happens to match another on one number is still told
     * apart.
     */
    private static final int PROBE_B = 1_234;

    /**
     * Worth remembering only if they came back as a registered id: a server can
     * push any string and this fills on sight, so a bad one must not be able to
     * grow it without bound. Unknown ids are asked again.
     */
    private static final Map<class_2960, StatKind> KINDS = new ConcurrentHashMap<>();

    /**
     * Unregistered ids are probed again on each call and never cached, so a server-sent id cannot
     * grow KINDS.
     */
    public static StatKind ofCustom(class_2960 id) {
        StatKind known = KINDS.get(id);
        if (known != null) return known;
        StatKind kind = probe(id);
        if (class_7923.field_41183.method_10250(id)) KINDS.put(id, kind);
        return kind;
    }

    private static StatKind probe(class_2960 id) {
        // Only ids the custom stat type actually holds can be formatted;
        // anything else reads as a count.
        class_2960 registered = class_7923.field_41183.method_10223(id);
        // method_14958 is checked first so the lookup below does not create a new stat for an id
        // the type lacks.
        if (registered == null || !class_3468.field_15419.method_14958(registered)) return COUNT;
        try {
            class_3445<class_2960> stat = class_3468.field_15419.method_14956(registered);
            String first = stat.method_14953(PROBE_A);
            String second = stat.method_14953(PROBE_B);
            // Order matters only if two vanilla formatters agree on both probes; the first match
            // wins.
            if (same(class_3446.field_16975, first, second)) return COUNT;
            if (same(class_3446.field_16979, first, second)) return TIME;
            if (same(class_3446.field_16977, first, second)) return DISTANCE;
            if (same(class_3446.field_16978, first, second)) return TENTHS;
            return OWN;
        } catch (RuntimeException e) {
            // A formatter that throws on a plain number is not one we can measure.
            return COUNT;
        }
    }

    /**
     * Both probes must match, not just one.
     */
    private static boolean same(class_3446 formatter, String first, String second) {
        return formatter.format(PROBE_A).equals(first) && formatter.format(PROBE_B).equals(second);
    }

    /**
     * The value formatted by the stat's own formatter, clamped to an int; the
     * plain number when the stat is unknown or its formatter fails.
     */
    public static String own(class_2960 id, long value) {
        try {
            class_2960 registered = class_7923.field_41183.method_10223(id);
            if (registered != null && class_3468.field_15419.method_14958(registered)) {
                // The formatter takes an int, so values beyond the int range are clamped to its
                // ends before formatting.
                return class_3468.field_15419.method_14956(registered)
                        .method_14953((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value)));
            }
        } catch (RuntimeException ignored) {}
        // Reached for unregistered ids and when formatting throws.
        return Long.toString(value);
    }
}
