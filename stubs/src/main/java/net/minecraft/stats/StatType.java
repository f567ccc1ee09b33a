// Stand-in for Minecraft's StatType: a kind of statistic (mined, used, custom...) over one registry's values.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;

public class StatType<T> implements Iterable<Stat<T>> {
    private final Registry<T> registry;
    private final Component displayName;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(Registry<T> registry, Component displayName) {
        this.registry = registry;
        this.displayName = displayName;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    /** The stat for {@code value}, made with {@code formatter} when the type has none for it yet. */
    public Stat<T> get(T value, StatFormatter formatter) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v, formatter));
    }

    /** Whether the type has made a stat for {@code value}. */
    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    @Override
    public java.util.Iterator<Stat<T>> iterator() {
        return stats.values().iterator();
    }
}
