package dev.galvimex.slate.server.service;

import java.lang.reflect.Field;

/** Moves the running service's clock on, as the time passing would (its warm-ups, cool-downs and expiries). */
public final class Later {
    private static long offset;

    private Later() {}

    public static void by(int seconds) {
        // The offset adds up across calls, so by(5) and then by(10) leave the clock 15 seconds
        // ahead of the wall clock.
        offset += seconds * 1000L;
        long shift = offset;
        ServerService service = ServerRuntime.service();
        service.clock(() -> System.currentTimeMillis() + shift);
        try { // the announcements keep the wall clock's time: their last one goes as far back
            Field last = ServerService.class.getDeclaredField("announcedAt");
            last.setAccessible(true);
            // The announcement time goes back by this call's step only, since earlier calls
            // already moved it back by theirs.
            last.setLong(service, last.getLong(service) - seconds * 1000L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
