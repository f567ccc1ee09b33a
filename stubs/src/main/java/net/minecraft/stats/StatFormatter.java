// Stand-in for Minecraft's StatFormatter: how a statistic's number is written (count, time, distance, tenths).
package net.minecraft.stats;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public interface StatFormatter {
    DecimalFormat DECIMAL_FORMAT = new DecimalFormat("########0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    StatFormatter DEFAULT = value -> String.format(Locale.ROOT, "%,d", value);
    StatFormatter DIVIDE_BY_TEN = value -> DECIMAL_FORMAT.format(value * 0.1);
    /** Centimetres as cm, m or km. */
    StatFormatter DISTANCE = value -> {
        double m = value / 100.0;
        double km = m / 1000.0;
        if (km > 0.5) return DECIMAL_FORMAT.format(km) + " km";
        return m > 0.5 ? DECIMAL_FORMAT.format(m) + " m" : value + " cm";
    };
    /** Ticks as s, m, h, d or y. */
    StatFormatter TIME = value -> {
        double s = value / 20.0;
        double m = s / 60.0;
        double h = m / 60.0;
        double d = h / 24.0;
        double y = d / 365.0;
        if (y > 0.5) return DECIMAL_FORMAT.format(y) + " y";
        if (d > 0.5) return DECIMAL_FORMAT.format(d) + " d";
        if (h > 0.5) return DECIMAL_FORMAT.format(h) + " h";
        return m > 0.5 ? DECIMAL_FORMAT.format(m) + " min" : s + " s";
    };

    String format(int value);
}
