// Stand-in for Fabric API's ServerMessageEvents: hooks around a chat message a player sends on the server.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    /** Asked before a chat message goes out; any listener answering false drops it. */
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(AllowChatMessage.class,
            listeners -> (message, sender, params) -> {
                for (AllowChatMessage listener : listeners) {
                    if (!listener.allowChatMessage(message, sender, params)) return false;
                }
                return true;
            });

    private ServerMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }
}
