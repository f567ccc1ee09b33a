package dev.galvimex.slate.core.stage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts resource reloads, so anything that holds sprites, renderers or baked buffers can tell
 * they have gone stale.
 */
public final class StageResources {
    /**
     * Atomic so a reload on one thread is seen by readers on others. Compare for change, not
     * order: after 2^32 reloads the count wraps.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /** Changes with every resource reload. */
    public static int generation() {
        return GENERATION.get();
    }

    /** To be called once the game's resources have been reloaded. */
    public static void reloaded() {
        GENERATION.incrementAndGet();
    }

    private static boolean registered;

    /**
     * Hooks {@link #reloaded} to the game's resource reloads, once; until the game has a reloadable
     * resource manager there is nothing to hook.
     */
    public static synchronized void ensureRegistered() {
        // Set only after a listener was added, so a call made before the manager exists tries
        // again next time.
        if (registered) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null && mc.getResourceManager() instanceof net.minecraft.server.packs.resources.ReloadableResourceManager r) {
            // synchronized on the method keeps two threads from both adding this listener.
            r.registerReloadListener(resources -> reloaded());
            registered = true;
        }
    }

    private StageResources() {
    }
}
