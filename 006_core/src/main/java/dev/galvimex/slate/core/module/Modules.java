package dev.galvimex.slate.core.module;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Slate modules that are loaded. Each module's loader glue registers it once; registering
 * runs its common setup, and on a game client its client setup too.
 */
public final class Modules {

    /**
     * Insertion-ordered, so modules stay in the order they were registered.
     */
    private static final Map<String, SlateModule> LOADED = new LinkedHashMap<>();

    private Modules() {}

    /** Registers a module and sets it up; a second module with the same id is ignored. */
    public static void register(SlateModule module) {
        synchronized (LOADED) {
            // Only the first registration of an id is set up. The id counts as loaded before its
            // init runs.
            if (LOADED.putIfAbsent(module.id(), module) != null) return;
        }
        // Setup runs outside the lock, so the lock is never held while module code runs.
        Slate.LOGGER.info("[Slate] module {} registered", module.id());
        module.init();
        if (SlatePlatform.get().isClient()) module.initClient();
    }

    /** Whether a module with this id has been registered. */
    public static boolean isLoaded(String id) {
        synchronized (LOADED) {
            return LOADED.containsKey(id);
        }
    }
}
