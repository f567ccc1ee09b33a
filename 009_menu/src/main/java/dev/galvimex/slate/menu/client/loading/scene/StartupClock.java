package dev.galvimex.slate.menu.client.loading.scene;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/** The clock the start-up wait is counted against: the moment the JVM began. */
public final class StartupClock {

    /**
     * -1 marks "not read yet". This is not synchronized, so racing callers could both query, but
     * they get the same start time.
     */
    private static long began = -1;

    /** When the JVM started, in milliseconds, or the current time where the JVM cannot say. Read once. */
    public static long began() {
        if (began < 0) {
            long t;
            try {
                t = ManagementFactory.getRuntimeMXBean().getStartTime();
            } catch (RuntimeException | LinkageError e) {
                t = System.currentTimeMillis();
            }
            began = t;
        }
        return began;
    }

    /** Time spent so far, in milliseconds: never negative, whatever the system clock did. */
    public static long elapsedMs() {
        // If the system clock moves back before the JVM start, the result is clamped at 0.
        return Math.max(0, System.currentTimeMillis() - began());
    }

    /** Milliseconds as m:ss. */
    public static String clock(long ms) {
        long s = ms / 1000;
        // Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Milliseconds as m:ss.d, to a tenth of a second. */
    public static String taken(long ms) {
        long tenths = ms / 100;
        // 65,432 ms is 654 tenths, which gives "1:05.4". The value is truncated, not rounded.
        return String.format(Locale.ROOT, "%d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
    }

    private StartupClock() {}
}
