package dev.galvimex.slate.core;

import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.net.blob.BlobStream;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slate's core: its log, its id space and its settings.
 *
 * <p>{@link #init} is called by every Slate module's common start, so it runs its work once.
 */
public final class Slate {

    /** The mod id, and the namespace of {@link #id}. */
    public static final String MOD_ID = "slate";

    /** The log every Slate module writes to; messages carry their own "[Slate ...]" prefix. */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean initialised;

    private Slate() {}

    /** Common-side start: reads the settings file and registers the blob stream. Later calls do nothing. */
    public static synchronized void init() {
        if (initialised) return;
        // Set before the work, so a later call returns at once even if the load below throws.
        initialised = true;
        CoreConfig.file().load();
        BlobStream.register();
        LOGGER.info("[Slate] core started");
    }

    /** A resource id in Slate's namespace, e.g. {@code slate:textures/gui/icons.png}. */
    public static ResourceLocation id(String path) {
        // For example, id("textures/gui/icons.png") gives slate:textures/gui/icons.png.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** The live settings; read from their file the first time they are asked for. */
    public static CoreConfig config() {
        return CoreConfig.file().get();
    }
}
