package dev.galvimex.slate.server.service;

/** Moves the running service's clock on, as the time passing would (its warm-ups, cool-downs and expiries). */
public final class Later {
    private static long offset;

    private Later() {}

    public static void by(int seconds) {
        offset += seconds * 1000L;
        long shift = offset;
        ServerRuntime.service().clock(() -> System.currentTimeMillis() + shift);
    }
}
