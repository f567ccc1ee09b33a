package dev.galvimex.slate.core.media;

import dev.galvimex.slate.core.config.JsonConfig;

/** How Slate fetches media from the web, kept in {@code <config>/slate/media.json}. */
public final class MediaConfig {

    /** The User-Agent header sent with every request. */
    public String userAgent = "Slate (Minecraft mod)";

    private static JsonConfig<MediaConfig> file;

    private static synchronized JsonConfig<MediaConfig> file() {
        // Loaded on first use. Synchronized so two threads never create two configs.
        if (file == null) file = JsonConfig.of("media", MediaConfig.class, MediaConfig::new);
        return file;
    }

    /** The live settings. */
    public static MediaConfig get() {
        return file().get();
    }
}
