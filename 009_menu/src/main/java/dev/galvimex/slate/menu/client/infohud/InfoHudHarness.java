package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.menu.SlateMenu;

/**
 * The overlay's cost report, on with {@code -Dslate.infohud.profile}: every 600 frames it logs the mean time a frame
 * took, the share spent queuing and painting the block, and the time spent asking the driver about video memory.
 */
final class InfoHudHarness {

    /** Whether frames are timed. */
    static final boolean PROFILE = Boolean.getBoolean("slate.infohud.profile");

    /** Frames between two reports. */
    private static final int EVERY = 600;

    private static int frames;
    private static long frameNanos;
    private static long paintNanos;
    private static long driverNanos;
    /** When the last marked part began; parts 1 and 2 bracket the deferred paint. */
    private static long partAt;

    private InfoHudHarness() {
    }

    static void init() {
        if (PROFILE) {
            SlateMenu.LOGGER.info("[Slate Menu] info overlay: timing every frame, reported every {} frames", EVERY);
        }
    }

    /** The start of a timed frame. */
    static long began() {
        return System.nanoTime();
    }

    /** The end of the frame begun at {@code began}; reports once enough frames are counted. */
    static void ended(long began) {
        frameNanos += System.nanoTime() - began;
        // Counting before the check means the report comes on the 600th frame, and frames is never
        // 0 in the divisions below.
        if (++frames < EVERY) return;
        SlateMenu.LOGGER.info("[Slate Menu] info overlay: {} frames, {} us a frame, {} us painting, {} us asking the driver",
                frames, frameNanos / frames / 1000, paintNanos / frames / 1000, driverNanos / frames / 1000);
        frames = 0;
        frameNanos = 0L;
        paintNanos = 0L;
        driverNanos = 0L;
    }

    /** Marks a part of the frame: 0 queued, 1 paint begins, 2 paint ends, 3 frame done. */
    static void part(int which) {
        // Parts 0 and 3 take a clock reading but record nothing.
        long now = System.nanoTime();
        if (which == 1) {
            partAt = now;
        } else if (which == 2 && partAt != 0L) {
            paintNanos += now - partAt;
            partAt = 0L;
        }
    }

    /** Time spent asking the driver about video memory. */
    static void driver(long nanos) {
        driverNanos += nanos;
    }
}
