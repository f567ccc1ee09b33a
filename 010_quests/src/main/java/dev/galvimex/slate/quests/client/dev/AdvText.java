package dev.galvimex.slate.quests.client.dev;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Turns a component's JSON into a component.</p>
 *
 * <p>Falls back to the bare text when the JSON is missing or cannot be
 * read.</p>
 */
final class AdvText {
    private AdvText() {}

    /**
     * Null, empty or unreadable JSON gives the plain fallback text and never throws.
     */
    static Component component(@Nullable String json, String fallback) {
        if (json == null || json.isEmpty()) {
            return Component.literal(fallback);
        }
        try {
            var connection = Minecraft.getInstance().getConnection();
            var c = Component.Serializer.fromJson(json,
                    connection == null ? RegistryAccess.EMPTY : connection.registryAccess());
            return c == null ? Component.literal(fallback) : c;
        } catch (RuntimeException e) {
            return Component.literal(fallback);
        }
    }
}
