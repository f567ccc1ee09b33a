package dev.galvimex.slate.chat.client;

// The chat client's state that other parts of the game read.
public final class ChatClient {
    // Set while the chat client replays past messages; game sounds stay silent meanwhile.
    private static volatile boolean replaying;

    private ChatClient() {
    }

    public static boolean replaying() {
        // volatile so a change is seen at once by code on other threads.
        return replaying;
    }

    // Starts or ends a replay.
    public static void replaying(boolean on) {
        // Pair each true with a false in a finally block, or game sounds stay silent.
        replaying = on;
    }
}
