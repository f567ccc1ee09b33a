// Stand-in for Minecraft's Stat: one statistic, a stat type applied to a value.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    private final StatFormatter formatter;

    Stat(StatType<T> type, T value) {
        this(type, value, StatFormatter.DEFAULT);
    }

    Stat(StatType<T> type, T value, StatFormatter formatter) {
        this.type = type;
        this.value = value;
        this.formatter = formatter;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /** The value as shown, by the stat's formatter. */
    public String format(int value) {
        return formatter.format(value);
    }
}
