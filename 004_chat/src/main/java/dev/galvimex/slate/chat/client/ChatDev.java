package dev.galvimex.slate.chat.client;

// Developer switches for the chat client, read from system properties.
public final class ChatDev {
    private ChatDev() {
    }

    // -Dslate.chat.playerMuted=true: the in-game player starts its media muted.
    public static boolean playerMuted() {
        // Read on every call, so setting the property later still takes effect.
        return Boolean.getBoolean("slate.chat.playerMuted");
    }
}
