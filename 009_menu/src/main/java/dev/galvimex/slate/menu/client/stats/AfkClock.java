package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.event.SlateEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Counts the local player's away time in ticks, for the stats screen when the server sends none: once the player has
 * neither moved nor turned for {@link #thresholdMinutes()} minutes, that idle stretch and every tick after it count
 * as away, until the player moves again. Counting runs while in a world, from the first join on.
 */
public final class AfkClock {

    /** Idle minutes before the player counts as away. */
    private static final int THRESHOLD_MINUTES = 5;
    /**
     * 5 minutes at 20 ticks a second: 5 * 60 * 20 = 6000 ticks. The long literals keep the product
     * in long arithmetic.
     */
    private static final long THRESHOLD_TICKS = THRESHOLD_MINUTES * 60L * 20L;

    private static boolean initialised;
    /**
     * The fields the public getters read are volatile. The idle count and last pose are used only
     * inside the hooks.
     */
    private static volatile boolean inWorld;
    /** When counting began (epoch ms), or 0 before the first join. */
    private static volatile long sinceMs;
    private static volatile long awayTicks;
    private static long idleTicks;
    /**
     * NaN means no pose has been taken yet, so the first tick after a join always counts as a
     * move.
     */
    private static double lastX = Double.NaN;
    private static double lastY;
    private static double lastZ;
    private static float lastYaw;
    private static float lastPitch;

    private AfkClock() {}

    /** Registers the tick and join/leave hooks; a second call registers nothing. */
    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        SlateEvents.CLIENT_TICK_END.register(AfkClock::tick);
        SlateEvents.CLIENT_JOINED_SERVER.register(() -> {
            inWorld = true;
            // Only the first join sets it. Leaving and rejoining keep both the start time and the
            // away total.
            if (sinceMs == 0L) sinceMs = System.currentTimeMillis();
            idleTicks = 0L;
            // Forgets the previous world's pose, so a matching spot there can't count as standing
            // still here.
            lastX = Double.NaN;
        });
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> inWorld = false);
    }

    private static void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (!inWorld || p == null) return;
        // Exact equality: any change in position or turn, however small, ends the idle stretch.
        boolean still = !Double.isNaN(lastX) && p.getX() == lastX && p.getY() == lastY && p.getZ() == lastZ
                && p.getYRot() == lastYaw && p.getXRot() == lastPitch;
        lastX = p.getX();
        lastY = p.getY();
        lastZ = p.getZ();
        lastYaw = p.getYRot();
        lastPitch = p.getXRot();
        if (!still) {
            idleTicks = 0L;
            return;
        }
        idleTicks++;
        // Crossing the threshold counts the whole idle stretch; after it, each tick counts.
        if (idleTicks == THRESHOLD_TICKS) awayTicks += idleTicks;
        else if (idleTicks > THRESHOLD_TICKS) awayTicks++;
    }

    /** The away time counted so far, in ticks. */
    public static long awayTicks() {
        return awayTicks;
    }

    /** Whether the clock is counting: in a world, after the first join. */
    public static boolean counting() {
        // sinceMs stays 0 until the first join, so this is false before any world was entered.
        return inWorld && sinceMs > 0L;
    }

    /** When counting began, epoch ms; 0 before the first join. */
    public static long sinceMs() {
        return sinceMs;
    }

    public static int thresholdMinutes() {
        return THRESHOLD_MINUTES;
    }
}
