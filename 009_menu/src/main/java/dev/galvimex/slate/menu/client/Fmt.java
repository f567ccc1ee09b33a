package dev.galvimex.slate.menu.client;

import net.minecraft.network.chat.Component;

/** Small formatting shared by the menus: how long ago, and how many signal bars a ping earns. */
public final class Fmt {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Fmt() {}

    /** How long ago the epoch time {@code ms} was, in the largest whole unit: "just now", minutes, hours or days. */
    public static Component ago(long ms) {
        // A time in the future counts as zero, so it reads "just now" rather than a negative age.
        long since = Math.max(0L, System.currentTimeMillis() - ms);
        if (since < MINUTE) return Component.translatable("slate_menu.ago.now");
        // Integer division rounds down, so 119 seconds ago gives 1 minute.
        if (since < HOUR) return Component.translatable("slate_menu.ago.minutes", since / MINUTE);
        if (since < DAY) return Component.translatable("slate_menu.ago.hours", since / HOUR);
        return Component.translatable("slate_menu.ago.days", since / DAY);
    }

    /** The bars, 0 to 5, a round trip of {@code ping} ms earns, on the game's own steps; 0 when unknown. */
    public static int pingBars(int ping) {
        // A negative ping means unknown. Every known ping earns at least one bar; for example 150
        // ms gives 4.
        if (ping < 0) return 0;
        if (ping < 150) return 5;
        if (ping < 300) return 4;
        if (ping < 600) return 3;
        if (ping < 1000) return 2;
        return 1;
    }
}
