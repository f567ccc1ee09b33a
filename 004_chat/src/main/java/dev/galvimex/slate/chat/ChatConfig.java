package dev.galvimex.slate.chat;

import dev.galvimex.slate.core.config.JsonConfig;

// Slate Chat's settings, kept in <config>/slate/chat.json.
public final class ChatConfig {
    // Whether media links play in the in-game player (when MCEF is installed) rather than elsewhere.
    public boolean inGamePlayer = true;

    /**
     * Created lazily; synchronized so concurrent first calls share one JsonConfig.
     */
    private static JsonConfig<ChatConfig> file;

    private static synchronized JsonConfig<ChatConfig> file() {
        if (file == null) file = JsonConfig.of("chat", ChatConfig.class, ChatConfig::new);
        return file;
    }

    // The live settings.
    public static ChatConfig get() {
        // Callers may change fields on the returned object and the change takes effect at once.
        return file().get();
    }
}
