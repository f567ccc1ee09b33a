package dev.galvimex.slate.core.stage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts resource reloads, so anything that holds sprites, renderers or baked buffers can tell
 * they have gone stale.
 */
public final class StageResources {
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /** Changes with every resource reload. */
    public static int generation() {
        return GENERATION.get();
    }

    /** To be called once the game's resources have been reloaded. */
    public static void reloaded() {
        GENERATION.incrementAndGet();
    }

    private StageResources() {
    }
}
