// Stand-in for Minecraft's ChatType: a kind of chat line (player chat, /me, /say, private and team messages),
// worded by its translation key from the sender's name, the target's name and the words; bind() ties a kind to
// the entity that speaks.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * @param translationKey how the line is worded
 * @param parameters     what fills the key's arguments, in order: "target", "sender" or "content"
 */
public record ChatType(String translationKey, List<String> parameters) {
    private static final MappedRegistry<ChatType> TYPES = new MappedRegistry<>(Registries.CHAT_TYPE);

    public static final ResourceKey<ChatType> CHAT = register("chat", "chat.type.text", "sender", "content");
    public static final ResourceKey<ChatType> SAY_COMMAND = register("say_command", "chat.type.announcement",
            "sender", "content");
    public static final ResourceKey<ChatType> MSG_COMMAND_INCOMING = register("msg_command_incoming",
            "commands.message.display.incoming", "sender", "content");
    public static final ResourceKey<ChatType> MSG_COMMAND_OUTGOING = register("msg_command_outgoing",
            "commands.message.display.outgoing", "target", "content");
    public static final ResourceKey<ChatType> TEAM_MSG_COMMAND_INCOMING = register("team_msg_command_incoming",
            "chat.type.team.text", "target", "sender", "content");
    public static final ResourceKey<ChatType> TEAM_MSG_COMMAND_OUTGOING = register("team_msg_command_outgoing",
            "chat.type.team.sent", "target", "sender", "content");
    public static final ResourceKey<ChatType> EMOTE_COMMAND = register("emote_command", "chat.type.emote",
            "sender", "content");

    private static ResourceKey<ChatType> register(String name, String translationKey, String... parameters) {
        ResourceKey<ChatType> key = ResourceKey.create(Registries.CHAT_TYPE, ResourceLocation.withDefaultNamespace(name));
        TYPES.register(key, new ChatType(translationKey, List.of(parameters)), RegistrationInfo.BUILT_IN);
        return key;
    }

    /** The kind of line with the entity's display name as the sender. */
    public static Bound bind(ResourceKey<ChatType> key, Entity entity) {
        // Looks the kind up in this stub's fixed table, not in the entity's level registry as
        // Minecraft does, so any key not registered here throws.
        return new Bound(TYPES.getHolder(key).orElseThrow(), entity.getDisplayName(), Optional.empty());
    }

    /** A kind of chat line with the sender's (and a private line's target's) name filled in. */
    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
        /** The line as its kind words it around {@code content}. */
        public Component decorate(Component content) {
            ChatType type = chatType.value();
            Object[] args = new Object[type.parameters().size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = switch (type.parameters().get(i)) {
                    case "sender" -> name;
                    case "target" -> targetName.orElse(Component.empty());
                    default -> content;
                };
            }
            return Component.translatable(type.translationKey(), args);
        }
    }
}
