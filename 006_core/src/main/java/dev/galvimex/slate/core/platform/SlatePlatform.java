package dev.galvimex.slate.core.platform;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

/**
 * What Slate asks of the mod loader it runs on. Each loader ships one implementation, listed in
 * its {@code META-INF/services} file and found by {@link Services#load}.
 */
public interface SlatePlatform {

    /** The loader's implementation, looked up once. */
    static SlatePlatform get() {
        // The holder class is initialised on the first call, once and thread-safe by the JVM's
        // class-init rules. If Services.load throws there, this call and every later one fail.
        return Found.PLATFORM;
    }

    /** Which loader this is. */
    Loader loader();

    /**
     * Whether this implementation's loader is the one running the game. One jar holds every
     * loader's implementation, so {@link Services#load} asks each.
     */
    boolean running();

    /** Whether a mod with this id is loaded. */
    boolean isModLoaded(String modId);

    /** The name and version of a loaded mod; empty when no such mod is loaded. */
    Optional<ModInfo> modInfo(String modId);

    /** The game's config folder. */
    Path configDir();

    /** The game's own folder, where saves and screenshots go. */
    Path gameDir();

    /** Whether the game runs from a development workspace rather than a released install. */
    boolean isDevelopmentEnvironment();

    /** Whether this is a game client (with or without an integrated server), not a dedicated server. */
    boolean isClient();

    /** Opens a web page or file in the system's own program for it. */
    void openUri(URI uri);

    /** Holder, so the lookup runs when {@link #get} is first called. */
    final class Found {
        /**
         * Looking up any other interface calls get() and lands here; looking up SlatePlatform
         * itself does not. That keeps this initialiser from recursing.
         */
        static final SlatePlatform PLATFORM = Services.load(SlatePlatform.class);

        private Found() {}
    }
}
