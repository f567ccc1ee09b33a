package dev.galvimex.slate.core.net;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Which side a handler runs on, and, on the server, the sending player.
 */
public record NetContext(
    /** {@code true} on the client, {@code false} on the server. */
    boolean isClient,
    /** The sending player on the server; {@code null} on the client. */
    @Nullable class_3222 sender
) {
    /**
     * Client contexts never carry a sender.
     */
    public static NetContext client() {
        return new NetContext(true, null);
    }

    /**
     * The server side always names the player who sent the packet.
     */
    public static NetContext server(final class_3222 sender) {
        return new NetContext(false, sender);
    }

    /** The sender: present on the server side, {@code null} on the client. */
    public @Nullable class_3222 sender() { return this.sender; }
}
