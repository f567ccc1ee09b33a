// Stand-in for Minecraft's PlayerChatMessage: a chat line a player sent, with the words they signed and, when
// the server decorated them, the words shown in their place. The stand-in has no signatures.
package net.minecraft.network.chat;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class PlayerChatMessage {
    private final UUID sender;
    private final String signedContent;
    @Nullable private final Component unsignedContent;

    private PlayerChatMessage(UUID sender, String signedContent, @Nullable Component unsignedContent) {
        this.sender = sender;
        this.signedContent = signedContent;
        this.unsignedContent = unsignedContent;
    }

    /** A line without a signature, as a server sends for a player who signs nothing. */
    public static PlayerChatMessage unsigned(UUID sender, String content) {
        return new PlayerChatMessage(sender, content, null);
    }

    /** The words the player sent. */
    public String signedContent() {
        return signedContent;
    }

    /** What is shown: the decorated words when there are any, else the words sent. */
    public Component decoratedContent() {
        return unsignedContent != null ? unsignedContent : Component.literal(signedContent);
    }

    public UUID sender() {
        return sender;
    }
}
