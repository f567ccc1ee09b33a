package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.menu.client.stats.data.StatKind;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.class_1074;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/** How a number reads - compact in the grids, exact on hover and in tips.
 *
 *  Templates live in the lang file; the locale decides the separators and decimal marks. */
public final class StatFmt {
    /** {@code text} is the short form; {@code exact} the full shown-everything form. */
    public record Shown(String text, String exact, boolean hearts) {
        /** Spoken aloud, a bare "10" is a riddle - a damage number says what it is. */
        public String spoken() {
            return hearts ? class_1074.method_4662("slate_menu.stats.hearts", text) : text;
        }
    }

    /** The menu language's locale, cached per language code. */
    private static String localeCode = "";
    private static Locale locale = Locale.ROOT;

    public static Locale locale() {
        String code;
        try {
            // Any failure, or a null code, while reading the language falls back to en_us.
            code = class_310.method_1551().method_1526().method_4669();
        } catch (RuntimeException e) { code = "en_us"; }
        if (code == null) code = "en_us";
        if (!code.equals(localeCode)) {
            localeCode = code;
            // "en_us" splits into "en" and "us", giving en-US. A code without an underscore gets
            // no region.
            String[] parts = code.split("_", 2);
            try {
                locale = new Locale.Builder().setLanguage(parts[0]).setRegion(parts.length == 2 ? parts[1].toUpperCase(Locale.ROOT) : "")
                        .build();
            } catch (RuntimeException e) {
                // Codes that Locale.Builder rejects fall back to English.
                locale = Locale.ENGLISH;
            }
        }
        return locale;
    }

    private static Locale integerLocale = Locale.ROOT;
    private static NumberFormat integer = NumberFormat.getIntegerInstance(Locale.ROOT);

    /** Thousands-grouped integer, locale-aware. */
    public static String count(long n) {
        Locale l = locale();
        // The formatter is rebuilt only when locale() returns a different object, which happens
        // only when the language code changes.
        if (l != integerLocale) { integerLocale = l; integer = NumberFormat.getIntegerInstance(l); }
        return integer.format(n);
    }

    /** 12.4k / 3.2M - what a cell gets from 10,000 on. */
    public static String compact(long n) {
        long a = Math.abs(n);
        // Below 10,000 the full grouped count is shown.
        if (a < 10_000) return count(n);
        // 12,345 reads 12.3 thousand; from 100,000 on there are no decimals, so 123,456 reads 123.
        if (a < 1_000_000) return class_1074.method_4662("slate_menu.stats.compact.thousand", decimal(n / 1000.0, a < 100_000 ? 1 : 0, false));
        // 2,345,678 reads 2.35 million; from 100 million on there is one digit, so 123,456,789
        // reads 123.5.
        if (a < 1_000_000_000) return class_1074.method_4662("slate_menu.stats.compact.million", decimal(n / 1_000_000.0, a < 100_000_000 ? 2 : 1, false));
        return class_1074.method_4662("slate_menu.stats.compact.billion", decimal(n / 1_000_000_000.0, 2, false));
    }

    private static Locale decimalLocale = Locale.ROOT;
    private static final NumberFormat[] DECIMALS = new NumberFormat[6];

    public static String decimal(double value, int maxDigits, boolean fixed) {
        Locale l = locale();
        // A language change empties the cache so no formatter keeps the old separators.
        if (l != decimalLocale) { decimalLocale = l; Arrays.fill(DECIMALS, null); }
        // one cached formatter per digits/fixed shape for 0..2 digits
        int slot = maxDigits * 2 + (fixed ? 1 : 0);
        NumberFormat f = slot >= 0 && slot < DECIMALS.length ? DECIMALS[slot] : null;
        if (f == null) {
            f = NumberFormat.getNumberInstance(l);
            f.setMaximumFractionDigits(maxDigits);
            f.setMinimumFractionDigits(fixed ? maxDigits : 0);
            if (slot >= 0 && slot < DECIMALS.length) DECIMALS[slot] = f;
        }
        return f.format(value);
    }

    /** 1h 12m / 4d 2h / 3y 45d - always two units. */
    public static String time(long ticks) {
        // Negative ticks count as zero; 20 ticks make a second. 90,000 ticks = 4,500 s = 75 m,
        // which reads 1h 15m.
        long s = Math.max(0, ticks) / 20;
        long m = s / 60, h = m / 60, d = h / 24, y = d / 365;
        // years carry the rest in days
        if (y > 0) return class_1074.method_4662("slate_menu.stats.time.yd", count(y), d % 365);
        if (d > 0) return class_1074.method_4662("slate_menu.stats.time.dh", count(d), h % 24);
        if (h > 0) return class_1074.method_4662("slate_menu.stats.time.hm", h, m % 60);
        if (m > 0) return class_1074.method_4662("slate_menu.stats.time.ms", m, s % 60);
        return class_1074.method_4662("slate_menu.stats.time.s", s);
    }

    /** Exact hours, minutes and seconds, plus the raw ticks. */
    public static String timeExact(long ticks) {
        long s = Math.max(0, ticks) / 20;
        // 90,000 ticks give 1 hour, 15 minutes, 0 seconds and 90,000 ticks.
        return class_1074.method_4662("slate_menu.stats.time.exact", count(s / 3600), s / 60 % 60, s % 60, count(ticks));
    }

    /** cm in, readable distance out: centimetres below a metre, metres below a kilometre,
     *  then kilometres. */
    public static String distance(long cm) {
        double m = Math.max(0, cm) / 100.0;
        // Below a metre the whole centimetres show: 45 reads 45 cm.
        if (m < 1) return class_1074.method_4662("slate_menu.stats.distance.cm", count(Math.max(0, cm)));
        // 250 cm reads 2.5 m; from 10 m on, metres are rounded, so 12,345 cm reads 123 m.
        if (m < 10) return class_1074.method_4662("slate_menu.stats.distance.m", decimal(m, 1, false));
        if (m < 1000) return class_1074.method_4662("slate_menu.stats.distance.m", count(Math.round(m)));
        double km = m / 1000.0;
        // The digit is fixed below 100 km, so 1,000,000 cm reads 10.0 km; from 100 km on the value
        // is rounded whole.
        if (km < 100) return class_1074.method_4662("slate_menu.stats.distance.km", decimal(km, 1, true));
        return class_1074.method_4662("slate_menu.stats.distance.km", count(Math.round(km)));
    }

    public static String distanceExact(long cm) {
        return class_1074.method_4662("slate_menu.stats.distance.exact", decimal(Math.max(0, cm) / 100.0, 2, true));
    }

    /** Damage TENTHS into hearts (1 heart = 20 tenths). One decimal under 100 hearts, grouped whole above. */
    public static String hearts(long tenths) {
        // 50 tenths are 2.5 hearts; 2,500 tenths are 125 hearts, shown whole and grouped.
        double h = tenths / 20.0;
        return Math.abs(h) < 100 ? decimal(h, 1, false) : count(Math.round(h));
    }

    /** The shown forms of a value by its kind; damage stats read in hearts and carry the
     *  unit on the hover. */
    public static Shown of(StatKind kind, long value, @Nullable class_2960 custom) {
        return switch (kind) {
            case TIME -> new Shown(time(value), timeExact(value), false);
            case DISTANCE -> new Shown(distance(value), distanceExact(value), false);
            case TENTHS -> {
                if (isDamage(custom)) {
                    // hover carries the full value and the hearts
                    String full = decimal(value / 10.0, 1, true);
                    String pure = class_1074.method_4662("slate_menu.stats.hearts.exact",
                            full, decimal(value / 20.0, 2, false));
                    yield new Shown(hearts(value), pure, true);
                }
                // Other tenths show one fixed decimal: 57 reads 5.7.
                String raw = decimal(value / 10.0, 1, true);
                yield new Shown(raw, raw, false);
            }
            case RATIO -> {
                // Ratios are stored in hundredths: 150 reads 1.50.
                String raw = decimal(value / 100.0, 2, true);
                yield new Shown(raw, raw, false);
            }
            case OWN -> {
                if (custom != null) {
                    String pretty = StatKind.own(custom, value);
                    yield new Shown(pretty, pretty, false);
                }
                yield new Shown(count(value), count(value), false);
            }
            default -> new Shown(count(value), count(value), false);
        };
    }

    public static Shown plain(long n) {
        String c = count(n);
        return new Shown(c, c, false);
    }

    public static boolean isDamage(@Nullable class_2960 custom) {
        // Only minecraft-namespace paths starting with damage_ count as damage.
        return custom != null && "minecraft".equals(custom.method_12836()) && custom.method_12832().startsWith("damage_");
    }

    /** Pre-formatted forms - {@code shortText} is the drawn line, {@code exact} the full hover. */
    public static Shown words(String shortText, String exact) {
        return new Shown(shortText, exact, false);
    }

    private StatFmt() {}
}
