package dev.galvimex.slate.menu.client.infohud;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * The round trip to the server for the overlay's latency reading. Each pong the game's ping monitor receives
 * (see {@code PingDebugMonitorMixin}) gives a fresh round trip; between pongs, and when none arrive, the reading
 * is the latency the server reports for the player in the player list.
 */
public final class LatencyProbe {

    /** A pong older than this no longer counts; the player-list latency is used instead. */
    private static final long FRESH_MS = 5000L;

    /**
     * False until want(true) is called; until then pongs and ticks do nothing.
     */
    private static volatile boolean wanted;
    /** The last measured round trip in ms, or -1. */
    private static volatile long measured = -1L;
    private static volatile long measuredAtMs;
    /** The reading as of the last tick, in ms, or -1 when there is none. */
    private static volatile long latency = -1L;

    private LatencyProbe() {
    }

    /** A pong for a ping sent at {@code sentAtMs} (the game's millisecond clock). */
    public static void pong(long sentAtMs) {
        long now = Util.getMillis();
        // A pong from before a reset, or from a clock that went back, is ignored.
        if (!wanted || sentAtMs > now) return;
        measured = now - sentAtMs;
        measuredAtMs = now;
    }

    /** Whether the reading is wanted; not wanted, the reading is dropped. */
    public static void want(boolean on) {
        wanted = on;
        if (!on) {
            // Only the reading is cleared. A measured pong still under 5 s old is used again once
            // the reading is wanted.
            latency = -1L;
        }
    }

    /** Takes the reading for this tick. */
    public static void tick() {
        if (!wanted) return;
        long now = Util.getMillis();
        // A pong at 10000 ms stays in use through 15000 ms; from 15001 on, the player list is
        // asked.
        if (measured >= 0L && now - measuredAtMs <= FRESH_MS) {
            latency = measured;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no player or no connection there is no entry, and the reading is -1.
        PlayerInfo info = mc.player == null || mc.getConnection() == null ? null
                : mc.getConnection().getPlayerInfo(mc.player.getUUID());
        latency = info == null ? -1L : info.getLatency();
    }

    /** Forgets everything measured, as on joining another world. */
    public static void reset() {
        // wanted is left as it was, so readings go on from the next tick.
        measured = -1L;
        measuredAtMs = 0L;
        latency = -1L;
    }

    /** The latest round trip in ms, or -1 when there is none. */
    static long latency() {
        return latency;
    }
}
