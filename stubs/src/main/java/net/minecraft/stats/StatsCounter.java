// Stand-in for Minecraft's StatsCounter: a player's statistic counters.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public class StatsCounter {
    protected final Object2IntMap<Stat<?>> stats = new Object2IntOpenHashMap<>();

    public int getValue(Stat<?> stat) {
        return stats.getInt(stat);
    }

    /**
     * Takes no player, unlike the game's setValue.
     */
    public void setValue(Stat<?> stat, int value) {
        stats.put(stat, value);
    }
}
